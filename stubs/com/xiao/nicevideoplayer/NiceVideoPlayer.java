// Stand-in for NiceVideoPlayer (not served by any registry): a player view over Android's
// MediaPlayer that reports its play states to a controller. Drawing frames is a device's work: no
// surface is attached, so sound plays and positions advance but nothing is drawn.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

public class NiceVideoPlayer extends FrameLayout {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_RELEASED = 7;
    public static final int STATE_COMPLETED = 8;

    protected MediaPlayer mediaPlayer;
    protected NiceVideoPlayerController controller;
    protected String url;
    protected int state = STATE_IDLE;
    protected boolean autoPlay = true;
    private boolean fullScreen;
    private final AudioManager audioManager;

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The headers are dropped in this stub, so a source that needs request headers is opened
     * without them; the library's setUp keeps them and passes them on to the MediaPlayer's data
     * source.
     */
    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
    }

    public void setController(NiceVideoPlayerController controller) {
        removeView(this.controller);
        this.controller = controller;
        controller.setNiceVideoPlayer(this);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Prepares the source and, once prepared, plays it unless auto play is off. */
    public void start() {
        if (state != STATE_IDLE || url == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            if (autoPlay) {
                mp.start();
                setState(STATE_PLAYING);
            } else {
                setState(STATE_PAUSED);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_COMPLETED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            return true;
        });
        try {
            mediaPlayer.setDataSource(url);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    public void restart() {
        if (state == STATE_PAUSED || state == STATE_COMPLETED || state == STATE_BUFFERING_PAUSED) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (state == STATE_IDLE || state == STATE_ERROR || state == STATE_RELEASED) {
            state = STATE_IDLE;
            start();
        }
    }

    public void pause() {
        if (state == STATE_PLAYING || state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            setState(state == STATE_PLAYING ? STATE_PAUSED : STATE_BUFFERING_PAUSED);
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isBufferingPlaying() {
        return state == STATE_BUFFERING_PLAYING;
    }

    public long getDuration() {
        return mediaPlayer == null || state < STATE_PREPARED ? 0 : mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mediaPlayer == null || state < STATE_PREPARED ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * In this stub, full screen is only a flag. Nothing turns the screen to landscape, hides the
     * action bar or moves the player into the activity's content view, as the library's
     * enterFullScreen does, and exitFullScreen likewise restores no layout.
     */
    public void enterFullScreen() {
        fullScreen = true;
    }

    public boolean exitFullScreen() {
        boolean was = fullScreen;
        fullScreen = false;
        return was;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setState(STATE_RELEASED);
        state = STATE_IDLE;
    }

    protected void setState(int newState) {
        state = newState;
        if (controller != null) controller.onPlayStateChanged(newState);
    }
}
