// Stand-in for the pickmedialib picker's media helpers (not served by any registry).
package com.quexin.pickmedialib;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.Locale;

public class MediaUtil {

    public static String formatTime(int millis) {
        return formatTime((long) millis);
    }

    /** Milliseconds as mm:ss, or HH:mm:ss from an hour up. */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Tells the media store of a new or changed file, so galleries and players list it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** Deletes the files in a folder, leaving the folder. */
    public static void clearCache(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }
}
