package com.alvovan.lib.listeners;

/**
 * Told by RoundedWebView when its news page has finished loading.
 */
public interface NewsPopupListener {

    void OnNewsFinishLoading();
}
