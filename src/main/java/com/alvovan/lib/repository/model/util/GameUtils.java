/*
 * Adds up on-disk sizes and formats a byte count as a short human-readable string using 1024-based
 * units.
 */
package com.alvovan.lib.repository.model.util;

import java.io.File;

public class GameUtils {

    /**
     * Recurses into subdirectories and sums the lengths of regular files; a plain file or an
     * unreadable path gives 0, because listFiles returns null there.
     */
    public static long getFileSize(File file) {
        long size = 0;
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File fileOrDirectory : fileList)
                size += fileOrDirectory.isFile() ? fileOrDirectory.length() : getFileSize(fileOrDirectory);
        }

        return size;
    }

    public static String getFormattedSize(Long size) {
        if (size == null) return "";
        if (size < 1024) return size + " B";
        // The exponent is the floor of log base 1024: for example, 1536 gives exp 1, prefix "k"
        // and "1.5 kB"; the format uses the default locale.
        int exp = (int) (Math.log(size) / Math.log(1024));
        String pre = "kMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", (double) size / Math.pow(1024, exp), pre);
    }

}
