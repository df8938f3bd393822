// Stand-in for NiceVideoPlayer's helpers (not served by any registry).
package com.xiao.nicevideoplayer;

import java.util.Locale;

public class NiceUtil {
    /** Milliseconds as mm:ss, or HH:mm:ss from an hour up. */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
