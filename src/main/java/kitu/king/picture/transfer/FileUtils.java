package kitu.king.picture.transfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kitu.king.picture.App;

/**
 * Names and housekeeping for the files the tools write, and the file, time and text helpers for
 * the note, memo, article and real-name screens.
 */
public class FileUtils {

    private static List<String> sensitiveWords;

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

    /** A whole number from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }

    /** The file's text as UTF-8, or "" when it cannot be read. */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /** Whether the text holds a word of the list in assets/sensitive_words.txt, one word a line. */
    public static synchronized boolean hasSensitiveWord(String text) {
        if (sensitiveWords == null) {
            sensitiveWords = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    App.getContext().getAssets().open("sensitive_words.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) sensitiveWords.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (String word : sensitiveWords) {
            if (text.contains(word)) return true;
        }
        return false;
    }
}
