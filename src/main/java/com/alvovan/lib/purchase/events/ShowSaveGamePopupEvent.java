package com.alvovan.lib.purchase.events;

/**
 * Posted by the game creator when a created game should be offered for saving (upload).
 */
public class ShowSaveGamePopupEvent {

    private final String mGameToSavePath;

    public ShowSaveGamePopupEvent(String gameToSavePath) {
        mGameToSavePath = gameToSavePath;
    }

    public String getGameToSavePath() {
        return mGameToSavePath;
    }
}
