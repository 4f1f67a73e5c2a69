package com.alvovan.lib.utils;

/**
 * The display size in pixels, as taken by DeviceUtils.getDeviceMetrics.
 */
public class DeviceMetrics {

    private final int mWidth;
    private final int mHeight;

    public DeviceMetrics(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
