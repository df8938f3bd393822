// Stand-in for NiceVideoPlayer (not served by any registry): a controller with a title, a play and
// pause button and the elapsed and total time.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TxVideoPlayerController extends NiceVideoPlayerController {
    private final TextView title;
    private final TextView playPause;
    private final TextView time;
    private final TextView fullScreen;

    public TxVideoPlayerController(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        title = new TextView(context);
        playPause = new TextView(context);
        time = new TextView(context);
        fullScreen = new TextView(context);
        fullScreen.setText("全屏");
        // In this stub the button only enters full screen; in the library's controller the same
        // button leaves full screen when the player is already in it.
        fullScreen.setOnClickListener(v -> mNiceVideoPlayer.enterFullScreen());
        bar.addView(title);
        bar.addView(playPause);
        bar.addView(time);
        bar.addView(fullScreen);
        addView(bar);
        playPause.setText("播放");
        playPause.setOnClickListener(v -> {
            if (mNiceVideoPlayer.isPlaying()) mNiceVideoPlayer.pause();
            else mNiceVideoPlayer.restart();
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        playPause.setText(playState == NiceVideoPlayer.STATE_PLAYING ? "暂停" : "播放");
        if (playState == NiceVideoPlayer.STATE_PREPARED) startUpdateProgressTimer();
        if (playState == NiceVideoPlayer.STATE_ERROR || playState == NiceVideoPlayer.STATE_RELEASED) cancelUpdateProgressTimer();
    }

    @Override
    protected void updateProgress() {
        time.setText(NiceUtil.formatTime(mNiceVideoPlayer.getCurrentPosition()) + "/" + NiceUtil.formatTime(mNiceVideoPlayer.getDuration()));
    }
}
