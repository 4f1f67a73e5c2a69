package com.alvovan.lib.server.common;

/**
 * Carries only a message string. The cause of a wrapped exception is not kept.
 */
public class ServerError extends Exception {

    /**
     * @param detailMessage The actual error message (could be a "server/validation error",
     *                      a request time-out exception, or any other exception)
     */
    public ServerError(String detailMessage) {
        super(detailMessage);
    }
}
