/*
 * Handles incoming GCM intents on the IntentService worker thread and turns each one into a system
 * notification. onHandleIntent sorts the message by GCM type. Send errors and deleted-message
 * notices become text built from the extras, while regular messages use the "msg" extra as text
 * and the "action" extra as a URI. Unknown types and empty extras post nothing. sendNotification
 * posts a notification that opens the package's SplashScreenActivity, which it finds by
 * reflection.
 */
package com.alvovan.lib.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvovan.lib.R;
import com.alvovan.lib.receivers.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {

    /**
     * One id is shared by every notification posted here, so each new one replaces the one still
     * shown.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final String LOG_TAG = "GcmIntentService";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    public GcmIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();
        String messageType = gcm.getMessageType(intent);
        // With empty extras no notification is built, but the wakeful intent is still completed
        // below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(getString((R.string.something_went_wrong)) + ": " + extras.toString(), "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(getString(R.string.deleted_messages_on_server_) + extras.toString(), "");

            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // getString returns null for a missing key, and a null action is skipped when the
                // opening intent is built.
                sendNotification(extras.getString("msg"), extras.getString("action"));
            }
        }
        // Runs after every branch, including empty extras and unknown message types, so the
        // wakeful intent is completed for each handled message.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg, String action) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // If no SplashScreenActivity class exists in the app's package, the message is dropped and
        // nothing is posted.
        Class openingActivity = getOpeningActivityClass();
        if (openingActivity != null) {
            try {
                Intent intentOut = new Intent(this, openingActivity);
                if (action != null) {
                    // The action string becomes the intent's data URI, where the opened activity
                    // can read it.
                    intentOut.setData(Uri.parse(action));
                }
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentOut, 0);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.alvovan))
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg))
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setLargeIcon(getLargeIcon())
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setContentText(msg);
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap getLargeIcon() {
        // Only the "it.alvovan.market" package uses the dedicated large icon; every other package
        // uses its launcher icon.
        return getPackageName().equals("it.alvovan.market") ?
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large) :
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }

    /**
     * Builds the class name from the running package: package a.b resolves
     * a.b.SplashScreenActivity. Returns null when that class is not found.
     */
    private Class getOpeningActivityClass() {
        Class openingActivity = null;
        try {
            openingActivity = Class.forName(getPackageName() + ".SplashScreenActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return openingActivity;
    }

}
