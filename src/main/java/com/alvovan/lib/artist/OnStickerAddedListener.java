package com.alvovan.lib.artist;

/**
 * Told when a sticker of a pack is chosen, to put it on the drawing.
 */
public interface OnStickerAddedListener {
    void onStickerImageAdded(StickerImage stickerImage);
}
