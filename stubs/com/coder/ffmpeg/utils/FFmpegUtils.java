// Stand-in for the com.coder.ffmpeg library (not served by any registry): ready-made command lines.
package com.coder.ffmpeg.utils;

public class FFmpegUtils {
    /** Converts a video to the container and codecs its target name implies. */
    public static String[] transformVideo(String source, String target) {
        return new String[]{"ffmpeg", "-y", "-i", source, target};
    }

    /** Scales the audio's volume by the factor. */
    public static String[] changeVolume(String source, float volume, String target) {
        return new String[]{"ffmpeg", "-y", "-i", source, "-af", "volume=" + volume, target};
    }
}
