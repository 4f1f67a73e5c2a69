/*
 * Copies a bundled asset into the app's cache directory and hands back the resulting File.
 * unpackFileWrapper opens the asset and builds the destination path, and unpackFile streams the
 * bytes into the file.
 */
package com.alvovan.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    /**
     * A file already at the path is returned as is, without checking its content against the
     * stream. Callers get null only if the file is still absent after copying.
     */
    public static File unpackFile(String fileName, InputStream in) throws IOException {
        File resultFile = new File(fileName);
        if (!resultFile.exists()) {
            try (FileOutputStream out = new FileOutputStream(resultFile)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A partial file is not left to pass for a whole one.
                resultFile.delete();
                throw e;
            }
        }

        if (!resultFile.exists()) {
            resultFile = null;
        }

        return resultFile;
    }

    /**
     * Reads "path/filename" from assets and writes it to "cacheDir/filename". A null context or
     * any IOException gives null, so files with the same name from different asset folders share
     * one cache file.
     */
    public static File unpackFileWrapper(Context context, String path, String filename) {
        if(context==null) return null;
        AssetManager assetManager = context.getAssets();

        File result = null;
        try {
            String destPath = context.getCacheDir()+"/"+filename;
            try (InputStream in = assetManager.open(path + '/' + filename)) {
                result = unpackFile(destPath, in);
            }
        } catch (IOException e) {
            // missing or unreadable asset: fall through and return null
        }

        return result;
    }
}
