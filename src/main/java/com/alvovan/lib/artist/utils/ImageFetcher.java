/*
 * Fetches pictures by URL and shows them in views. loadImage first looks in the ImageCache's
 * memory. On a miss it starts a background task that waits while work is paused, then reads the
 * picture's disk file or downloads it. The picture is decoded at reduced size, stored in memory,
 * and set on the view on the main thread unless tasks are exiting. The pause flag is shared with
 * the workers under mPauseWorkLock. Without addImageCache, every load downloads to a temporary
 * file and keeps nothing.
 */
package com.alvovan.lib.artist.utils;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.alvovan.lib.artist.OnStickerImageLoading;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads pictures by URL in the background, at most at the size set, through an ImageCache,
 * and shows each in its image view. Work can be paused (while a list flings) and cut short (when
 * the screen goes away).
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";

    /**
     * The monitor guarding mPauseWork; paused workers wait on it and setPauseWork wakes them.
     */
    private final Object mPauseWorkLock = new Object();
    private ImageCache mImageCache;
    private int mImageWidth;
    private int mImageHeight;
    private boolean mPauseWork;
    /**
     * Once true, waiting tasks return no picture and finished tasks leave their views untouched.
     */
    private boolean mExitTasksEarly;

    /**
     * Sets a square bound: both width and height equal imageSize.
     */
    public ImageFetcher(Context context, int imageSize) {
        setImageSize(imageSize, imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // Creating the cache also makes its disk folder.
        mImageCache = new ImageCache(cacheParams);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Waiting workers are woken only when work is resumed.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Exiting also resumes work, so paused workers wake, see the exit flag and return instead
        // of waiting on.
        setPauseWork(false);
    }

    /**
     * Memory is given back; what is on disk stays for the next time.
     */
    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.clearMemory();
        }
    }

    public void closeCache() {
        flushCache();
        // Tasks already started keep the cache they captured at loadImage; new loads run without a
        // cache.
        mImageCache = null;
    }

    /**
     * Shows the picture at url in imageView; the listener hears when it is there, or when it
     * could not be had.
     */
    public void loadImage(final String url, final ImageView imageView, final OnStickerImageLoading listener) {
        // Captured locally, so the background task uses this cache even if closeCache clears the
        // field meanwhile.
        final ImageCache cache = mImageCache;
        Bitmap cached = cache == null ? null : cache.getBitmapFromMemCache(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            // On a memory hit only onFinishLoading is called, synchronously.
            if (listener != null) listener.onFinishLoading();
            return;
        }
        // Captured now, so a later setImageSize does not change loads already requested.
        final int width = mImageWidth;
        final int height = mImageHeight;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                synchronized (mPauseWorkLock) {
                    // The loop checks again after every wake-up, so a worker proceeds only once
                    // work is resumed or exiting.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupted wait ends the task with no picture.
                            return null;
                        }
                    }
                }
                if (mExitTasksEarly) {
                    return null;
                }
                return fetch(cache, url, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && !mExitTasksEarly) {
                    imageView.setImageBitmap(bitmap);
                }
                // The listener hears the end even when no picture came.
                if (listener != null) listener.onFinishLoading();
            }
        }.execute();
    }

    private static Bitmap fetch(ImageCache cache, String url, int width, int height) {
        try {
            // With a cache, the file name is the URL's hash, so later loads reuse it; without one,
            // a temporary file is deleted in finally.
            File file = cache != null ? cache.getDiskCacheFile(url) : File.createTempFile("image", null);
            try {
                // An existing disk file skips the network.
                if (cache == null || !file.exists()) {
                    download(url, file);
                }
                Bitmap bitmap = decodeSampled(file, width, height);
                // A picture that could not be decoded (null) is not put in memory.
                if (cache != null && bitmap != null) {
                    cache.addBitmapToMemCache(url, bitmap);
                }
                return bitmap;
            } finally {
                if (cache == null) {
                    file.delete();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "fetch " + url, e);
            return null;
        }
    }

    private static void download(String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Writing to ".part" and renaming at the end means the cache file appears only complete,
        // so the check at 824 never takes a partial download as cached.
        File partial = new File(to.getPath() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(to)) {
            // This IOException reaches fetch, which logs it and returns null.
            throw new IOException("cannot keep " + to);
        }
    }

    /**
     * Decodes the picture halved as often as it stays at least width x height.
     */
    private static Bitmap decodeSampled(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        // The check uses the next sample before doubling. For example, a 1000x800 picture bounded
        // to 200x200 gets sample 4 and decodes to 250x200; sample 8 would give 125x100, which is
        // too small.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
