// Stand-in for the pickmedialib picker (not served by any registry): a byte count as text.
package com.quexin.pickmedialib;

import java.util.Locale;

public class SizeUtils {
    public static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024);
        return String.format(Locale.US, "%.2fGB", bytes / 1024.0 / 1024 / 1024);
    }
}
