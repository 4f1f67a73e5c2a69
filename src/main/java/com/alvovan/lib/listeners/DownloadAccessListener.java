package com.alvovan.lib.listeners;

/**
 * Answer of a download path request: allowed, or denied for the given product id.
 */
public interface DownloadAccessListener {
    void onAllowed();

    void onDenied(String productId);
}
