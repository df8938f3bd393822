// Stand-in for NiceVideoPlayer's helpers (not served by any registry), handing on to the picker
// stand-in's time format.
package com.xiao.nicevideoplayer;

import com.quexin.pickmedialib.MediaUtil;

public class NiceUtil {
    /** Milliseconds as mm:ss, or HH:mm:ss from an hour up. */
    public static String formatTime(long millis) {
        return MediaUtil.formatTime(millis);
    }
}
