/*
 * Caches country flag PNGs named flag<code>.png in the app cache directory. storeFlags loads
 * publish options off the calling thread, and for each language posts a main-thread step that
 * keeps an existing cached file. Otherwise it tries unpacking the flag from the "flags" assets,
 * and failing that downloads it with Glide and copies the download into the cache.
 * loadIntoImageView later decodes the cached file into an ImageView.
 */
package com.alvovan.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.ServerApiManager;

import java.io.File;

public class Flags {

    public static void storeFlags() {
        // Returns at once; the loading request is started on a new thread.
        new Thread(() -> Flags.storeFlagsAsync()).start();
    }

    private static void storeFlagsAsync() {
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {
                Context context = AlvoVanApplication.getAppContext();
                // Without an application context nothing is stored.
                if (context == null)
                    return;

                for (PublishOptionsResponse.IDTitle language : response.data.languages) {
                    // The language description serves as the code for both the cached file name
                    // and the flag URL.
                    final String code = language.description;
                    // Each language gets its own main-thread post, since Glide's into call is made
                    // on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Check if the file already exists
                        if (new File(getFlagsFolder(code, context)).exists())
                            return;

                        // If it isn't exists, load it from assets first
                        File fileFromAssets = AssetLoader.unpackFileWrapper(context, "flags", getFlagName(code));

                        // A non-null result means the assets held the flag, so no download
                        // happens.
                        if (fileFromAssets != null)
                            return;

                        // Finally, load it from network and store in cache
                        Glide.with(context)
                                .download(ServerApiManager.getCountryFlagURL(code))
                                .into(new SimpleTarget<File>() {
                                    @Override
                                    public void onResourceReady(File resource, Transition<? super File> transition) {
                                        storeFileInCache(resource, context, code);
                                    }
                                });
                    });
                }
            }

            @Override
            public void onOffline() {
            }
        });
    }

    static void storeFileInCache(File resource, Context context, String code) {
        // Skips silently when the context, the application instance or the downloaded file is
        // missing; copy errors are only logged by FileUtils.
        if (context == null || AlvoVanApplication.getApplicationInstance() == null || resource == null)
            return;

        FileUtils.copyFile(resource, new File(getFlagsFolder(code, context)));
    }

    public static void loadIntoImageView(String countryCode, ImageView imageView) {
        if (AlvoVanApplication.getApplicationInstance() == null)
            return;

        // decodeFile returns null when the flag isn't cached yet, so the ImageView is then
        // cleared.
        Bitmap flag = BitmapFactory.decodeFile(getFlagsFolder(countryCode, AlvoVanApplication.getApplicationInstance().getApplicationContext()));
        imageView.setImageBitmap(flag);
    }

    static String getFlagsFolder(String code, Context context) {
        // Returns the full file path rather than a folder, e.g. code de gives
        // <cacheDir>/flagde.png.
        return context.getCacheDir() + "/" + getFlagName(code);
    }

    @NonNull
    static String getFlagName(String code) {
        return "flag" + code + ".png";
    }
}
