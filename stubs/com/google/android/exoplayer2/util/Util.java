// Stands for ExoPlayer 2 (the video player; the version with this API is not on Maven Central): a plain
// stand-in renderer that plays nothing.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
