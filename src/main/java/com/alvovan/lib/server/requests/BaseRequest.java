package com.alvovan.lib.server.requests;

/**
 * Marker of the request bodies that Gson writes.
 */
public interface BaseRequest {
}
