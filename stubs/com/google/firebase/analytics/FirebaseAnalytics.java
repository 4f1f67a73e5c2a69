// Stands for Firebase Analytics: a plain stand-in that writes the events, user id and user
// properties it is given to android.util.Log instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics msInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new FirebaseAnalytics();
        }
        return msInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + " " + params);
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property " + name + " = " + value);
    }

    /** A null id clears the user id. */
    public void setUserId(String id) {
        Log.d(TAG, "user id " + id);
    }
}
