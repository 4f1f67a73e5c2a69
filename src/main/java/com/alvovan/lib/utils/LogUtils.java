/*
 * Writes log lines under one tag, each prefixed with the calling class's simple name, method and
 * line number taken from the current stack trace. log and loge write at debug and error level, and
 * logCritical writes at error level like loge. logz writes the thread name instead and does not
 * pass through the enableLogs check.
 */
package com.alvovan.lib.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "customlog";
    @Deprecated
    public static void logz(String text) {
        Log.d(TAG, Thread.currentThread().getName() + ": " + text);
    }

    public static void log(String text) {
        _log(text, Log.DEBUG);
    }

    public static void loge(String text) {
        _log(text, Log.ERROR);
    }

    /**
     * Only _log reads this flag; logz ignores it.
     */
    private static boolean enableLogs = true;

    private static void _log(String text, int type) {

        if (!enableLogs) {
            return;
        }
        // The fixed index 4 assumes exactly one public wrapper, such as log or loge, sits between
        // the caller and _log. Calling _log through any other path would name the wrong frame.
        String className = Thread.currentThread().getStackTrace()[4].getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);

        String message = className + "." +
                Thread.currentThread().getStackTrace()[4].getMethodName() + "():" +
                Thread.currentThread().getStackTrace()[4].getLineNumber() + ": " +
                text;

        Log.println(type, TAG, message);
    }

    public static void logCritical(String text) {
        _log(text, Log.ERROR);
    }
}
