/*
 * Notification carrying the Uri of an image to crop.
 */
package com.alvovan.lib.notifications.core;

import android.net.Uri;

public class CropImageNotification extends BaseNotification {
    Uri uri;

    public CropImageNotification(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
