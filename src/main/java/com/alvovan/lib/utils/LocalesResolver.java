package com.alvovan.lib.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Resolves the device's locale settings.
 */
public class LocalesResolver {

    /**
     * The country code of the locale the app's resources use, e.g. "US"; empty when none is set.
     */
    public static String getCountry(Context context) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        return locale.getCountry();
    }
}
