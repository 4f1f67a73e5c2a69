/*
 * File and asset helpers for recursive deletion, copying assets or files through a 1 KB buffer,
 * reading an asset into a string, picking an unused random .ttb name, and estimating how many 32
 * MB game slots fit in the data partition's free space. The copy methods swallow I/O errors,
 * reporting them by a null result or a log line, while loadFileFromAssets throws.
 */
package com.alvovan.lib.utils;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * 32 MB, i.e. 33,554,432 bytes, computed in int and then widened to long.
     */
    private static final long MIN_SPACE_FOR_GAME = 1024 * 1024 * 32;

    public static boolean deleteFile(File file) {
        // Children are deleted depth-first because File.delete fails on a non-empty directory; the
        // first failure stops the walk and leaves the rest in place.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                boolean success = deleteFile(files[i]);
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String file) {
        File f = new File(file);
        // Unlike the File overload, a directory is not emptied first, so a non-empty directory
        // yields false.
        return (f.exists()) ? f.delete() : false;
    }

    public static String copyFileFromAssets(AssetManager assets, String assetFileName, String path) {
        try (InputStream assetStream = assets.open(assetFileName);
             OutputStream outStream = new FileOutputStream(path)) {
            byte[] buffer = new byte[1024];
            int numBytes;
            while ((numBytes = assetStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, numBytes);
            }
            assetStream.close();
            outStream.flush();
            outStream.close();
            // Returns the destination path on success and null after any I/O failure, which can
            // leave a partial file at path.
            return path;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public static void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // Failures are only logged, so callers can't tell a failed copy, and dst may be partly
            // written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IOException ex2) {
            Log.e(TAG, ex2.getMessage());
        }
    }

    /**
     * Same depth-first order as deleteFile(File), but every failure is ignored and the walk
     * carries on.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static String loadFileFromAssets(AssetManager assets, String assetFileName) throws IOException {
        InputStream is = assets.open(assetFileName);

        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }

        bos.close();
        is.close();

        return bos.toString();
    }

    public static String getUniqueTtbFileName(String ttbFolder) {
        // ttbFolder is concatenated directly, so it must end with a separator; names look like
        // game4821337.ttb, and the loop redraws until no file exists.
        String ttbFile = ttbFolder + "game" + ((int) (Math.random() * 10000000)) + ".ttb";

        // check for existing ttb
        while (new File(ttbFile).exists())
            ttbFile = ttbFolder + "game" + ((int) (Math.random() * 10000000)) + ".ttb";

        return ttbFile;
    }

    @SuppressWarnings("deprecation")
    private static long getFreeSpace() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Free bytes on the data partition, as available blocks times block size, multiplied in
        // long.
        return availableBlocks * blockSize;
    }

    public static boolean isEnoughFreeSpace() {
        return getFreeSpace() > MIN_SPACE_FOR_GAME;
    }

    public static long calculateGamesCountAccordingToFreeSpace() {
        // Clamped to 0, 1 or 2: e.g. 80 MB free gives 2, 40 MB gives 1 and 20 MB gives 0.
        long count = getFreeSpace() / MIN_SPACE_FOR_GAME;

        if (count > 1)
            return 2;
        else return count;
    }
}
