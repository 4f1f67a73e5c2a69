package com.alvovan.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    /**
     * Writes the stream only when no file exists at fileName; an existing file is returned without
     * reading the stream. Returns null only if the file is still absent.
     */
    public static File unpackFile(String fileName, InputStream in) throws IOException {
        File resultFile = new File(fileName);
        if (!resultFile.exists()) {
            FileOutputStream out = null;
            boolean complete = false;
            try {
                out = new FileOutputStream(resultFile);

                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                complete = true;
            } finally {
                if (!complete) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    resultFile.delete();
                }
                in.close();
            }
        }

        if (!resultFile.exists()) {
            resultFile = null;
        }

        return resultFile;
    }

    /**
     * Copies the asset path/filename into the cache dir under the bare filename. Returns null for
     * a null context or any IOException, such as a missing asset. Equal filenames from different
     * paths share one cache file.
     */
    public static File unpackFileWrapper(Context context, String path, String filename) {
        if(context==null) return null;
        AssetManager assetManager = context.getAssets();

        File result = null;
        try {
            String destPath = context.getCacheDir()+"/"+filename;
            InputStream in = assetManager.open(path + '/' + filename);
            try {
                result = unpackFile(destPath, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // missing or unreadable asset: fall through and return null
        }

        return result;
    }
}
