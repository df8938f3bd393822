package kitu.king.picture.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of the video's frames with a handle at each end; dragging a handle sets the start or the
 * end of the range, which the listener hears in milliseconds.
 */
public class CutVideoView extends View {
    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    private static final int FRAMES = 8;
    private final Paint paint = new Paint();
    private final List<Bitmap> frames = new ArrayList<>();
    /** The handles' places as shares of the width, 0 to 1. */
    private float left;
    private float right = 1;
    private boolean draggingLeft;
    private int duration;
    private Listener listener;

    public CutVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a row of frames from the video to show under the handles. */
    public void refreshView(String path) {
        frames.clear();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long micros = length == null ? 0 : Long.parseLong(length) * 1000;
            for (int i = 0; i < FRAMES; i++) {
                Bitmap frame = retriever.getFrameAtTime(micros * i / FRAMES);
                if (frame != null) frames.add(frame);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
        invalidate();
    }

    /** Sets the video's length, resets the range to all of it and reports to this listener from now on. */
    public void setListener(int duration, Listener listener) {
        this.duration = duration;
        this.listener = listener;
        left = 0;
        right = 1;
        invalidate();
    }

    /** A handle's width as a share of the view's. */
    private float handleWidth() {
        return getResources().getDisplayMetrics().density * 12 / Math.max(1, getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / Math.max(1, getWidth());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(x - left) < Math.abs(x - right);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            if (draggingLeft) left = Math.max(0, Math.min(x, right - handleWidth()));
            else right = Math.min(1, Math.max(x, left + handleWidth()));
            if (listener != null) listener.onUpdateTime((int) (left * duration), (int) (right * duration));
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() / FRAMES;
        float l = left * getWidth();
        float r = right * getWidth();
        float handle = handleWidth() * getWidth();
        for (int i = 0; i < frames.size(); i++) {
            canvas.drawBitmap(frames.get(i), null, new Rect(i * width, 0, (i + 1) * width, getHeight()), null);
        }
        paint.setColor(Color.argb(150, 0, 0, 0));
        canvas.drawRect(0, 0, l, getHeight(), paint);
        canvas.drawRect(r, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#FF9F43"));
        canvas.drawRect(l, 0, l + handle, getHeight(), paint);
        canvas.drawRect(r - handle, 0, r, getHeight(), paint);
    }
}
