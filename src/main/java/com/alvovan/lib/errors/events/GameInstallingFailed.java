/*
 * Event describing a failed game install: one constructor carries the exception, the other the
 * game id, and whichever is not given stays null.
 */
package com.alvovan.lib.errors.events;

public class GameInstallingFailed {

    private final String gameId;
    private Exception mException;

    public GameInstallingFailed(Exception exception) {
        this.gameId = null;
        mException = exception;
    }

    public GameInstallingFailed(String gameId) {
        this.gameId = gameId;
    }

    public Exception getException() {
        return mException;
    }

    public String getGameId() {
        return gameId;
    }
}
