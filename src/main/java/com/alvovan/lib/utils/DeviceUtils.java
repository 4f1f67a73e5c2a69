/*
 * Copies the pixel width and height out of a supplied DisplayMetrics into a new DeviceMetrics
 * object.
 */
package com.alvovan.lib.utils;

import android.util.DisplayMetrics;

public class DeviceUtils {
    private static int msWidthInPixels;
    private static int msHeightInPixels;


    public static DeviceMetrics getDeviceMetrics(DisplayMetrics metrics){
        int width = metrics.widthPixels; // pixels
        int height = metrics.heightPixels; // pixels
       return new DeviceMetrics(width, height);
    }
}
