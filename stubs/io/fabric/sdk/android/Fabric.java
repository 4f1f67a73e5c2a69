// Stands for Fabric (the SDK host that starts Crashlytics): a plain stand-in; starting it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Object... kits) {
        Log.d(TAG, "Started with " + kits.length + " kit(s); reports go to the log");
        return new Fabric();
    }
}
