// Stand-in for NiceVideoPlayer (not served by any registry): a controller shown over the player,
// told of every play state and, while its timer runs, asked to update the progress each second.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class NiceVideoPlayerController extends FrameLayout {
    protected NiceVideoPlayer mNiceVideoPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 1000);
        }
    };

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    public void setNiceVideoPlayer(NiceVideoPlayer player) {
        mNiceVideoPlayer = player;
    }

    protected abstract void onPlayStateChanged(int playState);

    protected abstract void updateProgress();

    protected void startUpdateProgressTimer() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    protected void cancelUpdateProgressTimer() {
        handler.removeCallbacks(tick);
    }
}
