package com.alvovan.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id of this device, sent to the server as dev_id and the TINYDEVICEID header.
 */
public class DeviceDataUtils {

    private static final String PREFS_NAME = "device_data";
    private static final String KEY_DEVICE_ID = "device_unique_id";

    /**
     * The ANDROID_ID, or, where the device has none, a random UUID made once and kept in
     * preferences.
     */
    public static String getDeviceUniqueIdentifier(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
