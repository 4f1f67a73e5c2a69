package com.alvovan.lib.listeners;

/**
 * Told by AlvoVanWebClient when its page has loaded or failed.
 */
public interface PageLoaderCallback {

    void onLoaded();

    void onError(int errorCode, String description, String failingUrl);
}
