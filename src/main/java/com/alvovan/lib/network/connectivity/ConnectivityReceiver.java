/*
 * Declares a broadcast receiver whose onReceive callback takes no action on the intent it
 * receives.
 */
package com.alvovan.lib.network.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
