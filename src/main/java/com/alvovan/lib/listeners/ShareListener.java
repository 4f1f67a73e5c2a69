package com.alvovan.lib.listeners;

/**
 * Steps of ShareUtils.shareGame that need the caller: a login, an upload of a game not on the
 * server, and the progress of the album description request.
 */
public interface ShareListener {
    void onLoginNeeded();

    void onUploadToServerNeeded();

    void onGetDescriptionStart();

    void onGetDescriptionFinished();
}
