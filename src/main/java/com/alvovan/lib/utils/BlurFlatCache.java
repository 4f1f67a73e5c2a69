package com.alvovan.lib.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of the flattened page image of a game cover, so the player draws the layers
 * only once per cover and view size. Its size is an eighth of the VM's memory.
 */
public class BlurFlatCache {

    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * Returns the image stored for the cover if it has the given size, otherwise null.
     */
    public static Bitmap readFlatImage(String coverPath, int width, int height) {
        if (coverPath == null) {
            return null;
        }
        Bitmap bitmap = sCache.get(coverPath);
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return null;
        }
        return bitmap;
    }

    public static void saveFlatImage(String coverPath, Bitmap bitmap) {
        if (coverPath != null && bitmap != null) {
            sCache.put(coverPath, bitmap);
        }
    }
}
