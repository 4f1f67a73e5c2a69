/*
 * Callbacks for a request: a typed success response or a ServerError.
 */
package com.alvovan.lib.server.listeners;

import com.alvovan.lib.server.common.ServerError;

public interface RequestListener<T> {
    void onRequestSucceed(T response);
    void onError(ServerError data);
}
