// Stand-in for NiceVideoPlayer's filter player (not served by any registry): the player the video
// tools preview with.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.util.AttributeSet;

public class NiceVideoFilterPlayer extends NiceVideoPlayer {

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Plays the given file from the start. */
    public void setUpStart(String path) {
        release();
        setUp(path, null);
        start();
    }
}
