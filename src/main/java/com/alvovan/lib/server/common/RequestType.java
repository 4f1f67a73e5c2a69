package com.alvovan.lib.server.common;

/**
 * HTTP method of an AlvoVanRetrofitRequest.
 */
public enum RequestType {
    GET, POST
}
