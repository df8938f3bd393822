package kitu.king.picture.transfer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Names and housekeeping for the files the tools write.
 */
public class FileUtils {

    /** A new file name from the current time, unique within the process. */
    public static synchronized String createFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + "_" + (1000 + new Random().nextInt(9000));
    }

    /** A new key for an object in the store, from the current time. */
    public static String generateObjectKey() {
        return "audio/" + createFileName() + ".mp3";
    }

    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The extension with its dot, such as ".mp3", or "" when the name has none. */
    public static String getFileSuffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static long fileSize(File file) {
        return file.length();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
