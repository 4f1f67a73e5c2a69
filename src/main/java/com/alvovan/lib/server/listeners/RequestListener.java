package com.alvovan.lib.server.listeners;

import com.alvovan.lib.server.common.ServerError;

/**
 * Callback pair for a server call: one of the two is invoked with either the parsed response or
 * the error.
 */
public interface RequestListener {
    void onRequestSucceed(Object response);
    void onError(ServerError data);
}
