package com.alvovan.lib.artist;

/**
 * Told when the picture of a chosen sticker starts and stops downloading.
 */
public interface OnStickerImageLoading {
    void onStartLoading();

    void onFinishLoading();
}
