package com.alvovan.lib.utils;

import android.graphics.Bitmap;

import com.alvovan.lib.enums.ImageExtensionsEnum;

/**
 * Image formats of the files a game holds: pages are saved as JPEG, images that need
 * transparency (covers, shape images, thumbnails) as PNG.
 */
public class Settings {

    public static String getImageExtension() {
        return ImageExtensionsEnum.JPG.getValue();
    }

    public static Bitmap.CompressFormat getCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
    }

    public static String getOpacityImageExtension() {
        return ImageExtensionsEnum.PNG.getValue();
    }

    public static Bitmap.CompressFormat getOpacityCompressFormat() {
        return Bitmap.CompressFormat.PNG;
    }
}
