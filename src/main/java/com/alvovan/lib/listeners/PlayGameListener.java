package com.alvovan.lib.listeners;

/**
 * Implemented by the activity that hosts the shelf of downloaded games.
 */
public interface PlayGameListener {

    void onPlayGame(String path);

    void setToolbarToTab(int position);

    void switchForeverMode(boolean enabled);
}
