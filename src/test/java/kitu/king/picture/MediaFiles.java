package kitu.king.picture;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickerRequest;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Media made with this machine's ffmpeg for the tool screens, registered with Robolectric's media
 * player, and read back with ffprobe.
 */
public final class MediaFiles {
    /** Every MediaPlayer the app creates, in order. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    static {
        hook();
    }

    /** Keeps the players the app creates, and gives any file's player the file's real length. */
    public static void hook() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                return new ShadowMediaPlayer.MediaInfo((int) (seconds((String) field.get(source)) * 1000), 0);
            } catch (Exception | AssertionError e) {
                return null;
            }
        });
    }

    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + out);
        return out.trim();
    }

    /** A tone of the given length as a file of the given extension, known to the media player. */
    public static MediaModel audio(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-ar", "48000", file.getPath());
        return register(file, seconds * 1000, PickerRequest.AUDIO);
    }

    /** A test picture with a tone, as a video of the given length. */
    public static MediaModel video(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=frequency=300:duration=" + seconds, "-shortest", "-pix_fmt", "yuv420p", file.getPath());
        return register(file, seconds * 1000, PickerRequest.VIDEO);
    }

    static MediaModel register(File file, int durationMs, int type) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaModel model = new MediaModel(file.getPath(), file.getName(), file.length(), type);
        model.setDuration(durationMs);
        return model;
    }

    /** Runs the prepared listeners that a device would call once each player is ready. */
    public static void prepareAll() {
        for (MediaPlayer player : players) {
            try {
                shadowOf(player).invokePreparedListener();
            } catch (RuntimeException ignored) {
                // A released or reset player has nothing to prepare.
            }
        }
    }

    public static double seconds(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path));
    }

    public static String probe(String path, String entry) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=" + entry, "-of", "csv=p=0", path);
    }

    /** The mean loudness in dB of the part of the file from start, for the given seconds. */
    public static double meanVolume(String path, double start, double seconds) throws Exception {
        String out = run("ffmpeg", "-ss", String.valueOf(start), "-t", String.valueOf(seconds), "-i", path, "-af", "volumedetect", "-f", "null", "-");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(out);
        if (!m.find()) return -91;
        return Double.parseDouble(m.group(1));
    }

    /** The pitch in Hz of a plain tone, from how often it crosses zero. */
    public static double frequency(String path) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "48000", "-").start();
        byte[] pcm = process.getInputStream().readAllBytes();
        process.waitFor();
        int crossings = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) crossings++;
        }
        return crossings / 2.0 / (pcm.length / 2 / 48000.0);
    }

    /** The newest file in the folder. */
    public static File newest(String dir) {
        File newest = null;
        for (File file : new File(dir).listFiles()) {
            if (newest == null || file.lastModified() >= newest.lastModified()) newest = file;
        }
        return newest;
    }
}
