/*
 * Callback pair reporting a game's download progress and its deletion, both keyed by game id.
 */
package com.alvovan.lib.repository.listeners;

public interface GameItemListener {

    void onGameItemDownloading(String gameId, float progress, boolean moveToLast);

    void onGameItemDelete(String gameId);

}
