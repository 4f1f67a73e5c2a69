/*
 * Reacts to connectivity broadcasts in two separate ways. If the network is available and
 * PlayForeverManager reports forever mode as disabled because of the network, it turns that mode
 * back on and sends the local NETWORK_CHANGED_ACTION broadcast. Separately, whenever the incoming
 * intent's action is the system CONNECTIVITY_ACTION, it passes a local CONNECTIVITY_CHANGE
 * broadcast on to in-app listeners, whether the device is connected or not.
 */
package com.alvovan.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.utils.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String NETWORK_CHANGED_ACTION = "network_changed";
    public static final String CONNECTIVITY_CHANGE    = "connectivity_change";

    @Override
    public void onReceive(Context context, final Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = AppUtils.isNetworkAvailable(cm);

        if (isConnected) {
            if (PlayForeverManager.getInstance().isPlayForeverModeDisabledDueNetwork()) {
                PlayForeverManager.getInstance().enableForeverMode();
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(NETWORK_CHANGED_ACTION));
            }
        }

        // The intent and its action are checked for null first, so an intent without an action
        // skips the relay instead of throwing.
        if (intent != null && intent.getAction() != null && intent.getAction()
                .equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        }
    }
}
