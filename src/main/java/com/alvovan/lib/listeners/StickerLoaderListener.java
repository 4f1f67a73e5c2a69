package com.alvovan.lib.listeners;

/**
 * Told when the sticker pack list could not be loaded.
 */
public interface StickerLoaderListener {
    void onLoadingError();
}
