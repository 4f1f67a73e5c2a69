/*
 * Extracts a zip archive into a folder. Each public overload only opens a stream, from a file
 * path, an asset descriptor or an asset path, and hands it to the private decompress, which does
 * all the reading and writing. An overload returns false if its stream cannot be opened. The
 * private method returns false on any later failure.
 */
package com.alvovan.lib.utils.zip;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an archive into a folder, creating the folder and the entries' sub-folders.
 */
public class Decompress {
    private static final String TAG = Decompress.class.getSimpleName();

    public static boolean decompress(String zipFile, String location) {
        try {
            return decompress(new FileInputStream(zipFile), location);
        } catch (IOException e) {
            Log.e(TAG, "decompress " + zipFile, e);
            return false;
        }
    }

    public static boolean decompress(AssetFileDescriptor zipFile, String location) {
        try {
            return decompress(zipFile.createInputStream(), location);
        } catch (IOException e) {
            Log.e(TAG, "decompress asset descriptor", e);
            return false;
        }
    }

    public static boolean decompress(AssetManager assets, String assetPath, String location) {
        try {
            return decompress(assets.open(assetPath), location);
        } catch (IOException e) {
            Log.e(TAG, "decompress asset " + assetPath, e);
            return false;
        }
    }

    /**
     * Closes the stream. Returns false on any read or write failure; entries written until then
     * stay on disk.
     */
    private static boolean decompress(InputStream in, String location) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(in)) {
            new File(location).mkdirs();
            // The canonical target folder plus a trailing separator is the prefix every entry's
            // path must keep. The separator stops a sibling folder such as out2 from passing for
            // out.
            String root = new File(location).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(location, entry.getName());
                // An entry such as ../x resolves outside root. The IOException then stops the
                // whole extraction, and the method returns false.
                if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives may leave out folder entries, so each file's parent folder is created
                // before the file is written.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so this loop copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                zin.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "decompress into " + location, e);
            return false;
        }
    }
}
