package com.alvovan.lib.activities;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Empties the static cache of android.text.TextLine, whose entries keep the text (and through
     * spans the views and activity) of the last laid out lines alive after the activity is gone.
     */
    public static void clearTextLineCache() {
        try {
            Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            Object cached = field.get(null);
            if (cached == null) return;
            synchronized (cached) {
                for (int i = 0; i < Array.getLength(cached); i++) {
                    Array.set(cached, i, null);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not clear the TextLine cache", e);
        }
    }
}
