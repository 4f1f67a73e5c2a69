package com.alvovan.lib.artist.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the artist's pictures go: the app's folder under the device's pictures.
 */
public class ArtistUtils {

    private static final String FOLDER_NAME = "AlvoVan";

    /**
     * SHARING overwrites one file kept for the share sheet; OTHER makes a new file each time.
     */
    public enum SaveImageType {
        OTHER,
        SHARING
    }

    private static File getPicturesFolder() {
        // The pictures folder of external storage, which the FileProvider's external path covers.
        File folder = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the picture as a JPEG and returns its file, or null when the bitmap is null.
     */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, SaveImageType type) throws IOException {
        if (bitmap == null) {
            return null;
        }
        String name = type == SaveImageType.SHARING ? "shared_picture.jpg" : "picture_" + System.currentTimeMillis() + ".jpg";
        File file = new File(getPicturesFolder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        }
        return file;
    }

    /**
     * The file the camera app writes its photo to.
     */
    public static File getCameraOutputFile() {
        return new File(getPicturesFolder(), "camera_picture.jpg");
    }
}
