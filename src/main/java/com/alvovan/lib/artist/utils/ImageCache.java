package com.alvovan.lib.artist.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloaded pictures kept in memory (a share of the app's heap) and on disk (a folder of the app's
 * cache), each keyed by the picture's URL.
 */
public class ImageCache {

    /**
     * Where the disk cache lives and how much memory the memory cache may take.
     */
    public static class ImageCacheParams {
        final File diskCacheDir;
        int memCacheSizeKb = 1024 * 5;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * @param percent share of the app's heap, 0.01 to 0.8
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheDir.mkdirs();
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    /**
     * The picture's file in the disk cache; it exists once the picture was downloaded.
     */
    File getDiskCacheFile(String url) {
        return new File(mDiskCacheDir, hashKey(url));
    }

    void addBitmapToMemCache(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
    }

    void clearMemory() {
        mMemoryCache.evictAll();
    }

    private static String hashKey(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
