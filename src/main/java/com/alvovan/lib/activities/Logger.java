/*
 * Static logging helpers that prefix a message with its tag and send it to Timber at error level;
 * reportErrorWithToast also shows the generic try-again-later toast.
 */
package com.alvovan.lib.activities;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;

import timber.log.Timber;

public class Logger {
    public static void e(String tag, String message) {
        Timber.e(getLogMessage(tag, message));
    }

    private static String getLogMessage(String tag, String message) {
        return tag + ": " + message;
    }

    public static void reportErrorWithToast(String tag, String message) {
        Logger.e(tag, message);
        AlvoVanApplication.showToast(R.string.error_please_try_again_later);
    }
}
