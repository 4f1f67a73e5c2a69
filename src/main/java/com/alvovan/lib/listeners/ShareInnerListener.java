package com.alvovan.lib.listeners;

/**
 * The choices of ShareGameDialog: share through the system, or update the uploaded game.
 */
public interface ShareInnerListener {

    void onSystemShare();

    void onUpdate();
}
