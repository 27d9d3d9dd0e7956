/*
 * Formats byte counts for display and wraps two simple File checks; prepareDirectory creates a
 * missing folder together with its parents.
 */
package com.telvolor.screenshot;

import java.io.File;

public final class FileUtils {

    /**
     * Bytes as B, KB, MB or GB; every unit above bytes with one decimal.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = new String[]{"KB", "MB", "GB"};
        double size = bytes / 1024D;
        int unit = 0;
        // Stops at GB, so 5 TB is shown as 5120.0 GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Uses the default locale, so the decimal mark may be a comma; 1536 bytes gives 1.5 KB.
        return String.format("%.1f %s", size, units[unit]);
    }

    public static void prepareDirectory(File directory) {
        if (!directory.exists()) directory.mkdirs();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
