package com.alvovan.lib.application;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory LRU cache of bitmaps keyed by string. It is capped at one eighth of the VM heap,
 * measured in kilobytes.
 */
public class BitmapCache {

    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // sizeOf and the cap must use the same unit. A 256 MB heap gives a 32768 KB cap, and a
        // 1000x1000 ARGB_8888 bitmap counts as 3906 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The first bitmap stored for a key is kept, and later puts with the same key are ignored. The
     * lookup also marks that entry as recently used.
     */
    public void putBitmap(String key, Bitmap bitmap) {

        if (getBitmap(key) == null){
            mMemoryCache.put(key , bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Like getBitmap, this lookup refreshes the entry's place in the LRU order.
     */
    public boolean isCached(String url){

        boolean ans = false;

        if (mMemoryCache.get(url) != null){

            ans = true;
        }
        return ans;
    }
}
