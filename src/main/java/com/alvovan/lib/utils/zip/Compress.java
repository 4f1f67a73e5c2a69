/*
 * Writes a zip archive from a file or a folder tree. zipFileAtPath opens the output and calls add
 * with the source's own name. add recurses into folders and builds each entry name from its
 * parent's name. The output stream is closed in every case, and an IOException makes zipFileAtPath
 * return false.
 */
package com.alvovan.lib.utils.zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a folder; a folder's entries keep the folder's own name as their first part, so
 * Decompress restores the folder itself.
 */
public class Compress {
    private static final String TAG = Compress.class.getSimpleName();

    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        File source = new File(sourcePath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toLocation))) {
            add(out, source, source.getName());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zipFileAtPath " + sourcePath, e);
            return false;
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A folder gets its own entry ending in "/", so empty folders are kept too. Folder a
            // holding b.txt gives the entries a/ and a/b.txt.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles returns null when a folder cannot be listed. That folder is then stored
            // empty, and the zip does not fail.
            if (children == null) return;
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
