// Stands for GoogleCloudMessaging of Play services GCM: a plain stand-in with no push service behind
// it. register fails as the real API does when the service is unavailable.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static GoogleCloudMessaging msInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new GoogleCloudMessaging();
        }
        return msInstance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** The "message_type" extra of a received push; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
