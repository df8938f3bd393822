// Part of the ffmpeg stand-ins (RxFFmpeg and com.coder.ffmpeg, not served by any registry): runs an
// ffmpeg command line with the ffmpeg program on this machine, reading progress from its output.
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegRunner {
    public interface Listener {
        void onStarted(Process process);

        void onProgress(int percent, long microseconds);
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /** Runs the command to its end and returns null on success, else what ffmpeg said last. */
    public static String run(String[] command, Listener listener) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        listener.onStarted(process);
        Deque<String> tail = new ArrayDeque<>();
        double total = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (tail.size() == 5) tail.poll();
                tail.add(line);
                Matcher duration = DURATION.matcher(line);
                if (total == 0 && duration.find()) total = seconds(duration);
                Matcher time = TIME.matcher(line);
                if (time.find() && total > 0) {
                    double done = seconds(time);
                    listener.onProgress((int) Math.min(100, done * 100 / total), (long) (done * 1_000_000));
                }
            }
        } catch (IOException e) {
            // The stream closes when a cancelled process is destroyed.
        }
        int exit = process.waitFor();
        return exit == 0 ? null : "ffmpeg exited with " + exit + ": " + String.join("\n", tail);
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
