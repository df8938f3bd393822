/*
 * Trimming bar over an inflated background image. Two draggable handles mark the start and end of
 * a span within a given duration, and a mask view beside each handle covers the area outside that
 * span. Each handle's touch listener moves its handle by the finger's motion, clamps it between
 * its layout limit and the other handle, resizes its mask, and reports both span ends to the
 * listener in the duration's units. onLayout stores the handles' laid-out left edges as limits,
 * and setDuration moves handles and masks back to those limits, so it relies on layout having run.
 */
package video.edit.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import video.edit.lib.R;

public class CropView extends FrameLayout {

    private ImageView backgroundImage;

    private ImageView leftHandle;

    private ImageView rightHandle;

    private View leftMask;

    private View rightMask;

    /**
     * Stays -1 until setDuration; the listener is notified only while this is positive.
     */
    private int duration = -1;

    /**
     * startTime and endTime are the last reported span ends, in duration's units. Each drag
     * recomputes only its own end and passes on the other as stored.
     */
    private int startTime;

    private int endTime;

    /**
     * leftLimit and rightLimit are the handles' x positions from the last layout. The left handle
     * cannot go left of leftLimit, the right cannot pass rightLimit, and rightLimit also serves as
     * the full-scale width when x is turned into time.
     */
    private float leftLimit;

    private float rightLimit;

    /**
     * Touch x within the handle at ACTION_DOWN, used as the grab point for the drag that follows.
     */
    private float lastLeftX;

    private float lastRightX;

    private OnUpdateTimeListener timeListener;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The drags cast the masks' params to RelativeLayout.LayoutParams, so in this layout the
        // masks must sit in a RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.crop_music_view, this);
        backgroundImage = findViewById(R.id.backgroundImage);
        leftHandle = findViewById(R.id.leftHandle);
        rightHandle = findViewById(R.id.rightHandle);
        leftMask = findViewById(R.id.leftMask);
        rightMask = findViewById(R.id.rightMask);
        bindListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        leftHandle.setOnTouchListener((v, event) -> onLeftHandleTouch(v, event));
        rightHandle.setOnTouchListener((v, event) -> onRightHandleTouch(v, event));
    }

    private boolean onLeftHandleTouch(View v, MotionEvent event) {
        float touchX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastLeftX = touchX;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Event x is relative to the handle, which moves with each setX, so touchX - lastLeftX
            // is the finger's motion since the last event. The result may not go left of
            // leftLimit, nor so far right that this handle's right edge passes the right handle's
            // left edge.
            if (leftHandle.getX() + (touchX - lastLeftX) < leftLimit) {
                leftHandle.setX(leftLimit);
            } else {
                leftHandle.setX(Math.min(leftHandle.getX() + (touchX - lastLeftX), rightHandle.getX() - leftHandle.getWidth()));
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftMask.getLayoutParams();
            // The left mask covers from the bar's start to the handle's left edge.
            params.width = (int) leftHandle.getX();
            leftMask.setLayoutParams(params);
            if (timeListener != null && duration > 0) {
                // Maps x to time as a share of rightLimit: with rightLimit 500 and duration 60000,
                // x 125 gives 125 / 500 * 60000 = 15000. An x of exactly 0 gives 0 directly.
                startTime = leftHandle.getX() == 0 ? 0 :
                        (int) (leftHandle.getX() / rightLimit * duration);
                timeListener.onUpdateTime(startTime, endTime);
            }
        }
        return true;
    }

    private boolean onRightHandleTouch(View v, MotionEvent event) {
        float touchX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastRightX = touchX;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Mirrors the left drag: the handle may not pass rightLimit, and its left edge stays
            // at least one left-handle width right of the left handle's x.
            if (rightHandle.getX() + (touchX - lastRightX) > rightLimit) {
                rightHandle.setX(rightLimit);
            } else {
                rightHandle.setX(Math.max(rightHandle.getX() + (touchX - lastRightX), leftHandle.getX() + leftHandle.getWidth()));
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
            // The right mask spans from the handle's left edge to the background's right edge.
            params.width = (int) (backgroundImage.getWidth() - rightHandle.getX());
            rightMask.setLayoutParams(params);
            if (timeListener != null && duration > 0) {
                // Measures the cut from the end: x 400 with rightLimit 500 and duration 60000
                // gives 60000 - 100 / 500 * 60000 = 48000. A handle exactly at rightLimit gives
                // the full duration.
                endTime = rightHandle.getX() == rightLimit ? duration :
                        (int) (duration - (rightLimit - rightHandle.getX()) / rightLimit * duration);
                timeListener.onUpdateTime(startTime, endTime);
            }
        }
        return true;
    }

    /**
     * Resets to the full span: endTime is the duration, both masks get zero width and the handles
     * go back to the limits. Before the first layout both limits are still 0.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        endTime = duration;
        lastLeftX = 0;
        lastRightX = 0;
        ViewGroup.LayoutParams paramsLeft = leftMask.getLayoutParams();
        paramsLeft.width = 0;
        ViewGroup.LayoutParams paramsRight = rightMask.getLayoutParams();
        paramsRight.width = 0;
        leftMask.setLayoutParams(paramsLeft);
        rightMask.setLayoutParams(paramsRight);
        leftHandle.setX(leftLimit);
        rightHandle.setX(rightLimit);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides super's size with the background image's width and the handle's height; super
        // has already measured the children, so those measured sizes are ready.
        this.setMeasuredDimension(backgroundImage.getMeasuredWidth(), leftHandle.getMeasuredHeight());
    }

    public void setCropMusicResource(int resId) {
        backgroundImage.setImageResource(resId);
    }

    public void setOnUpdateTimeListener(OnUpdateTimeListener timeListener) {
        this.timeListener = timeListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The handles' laid-out places, known once the view has its size, bound the drags.
        leftLimit = leftHandle.getLeft();
        rightLimit = rightHandle.getLeft();
    }

    public interface OnUpdateTimeListener {
        void onUpdateTime(int startTime, int endTime);
    }
}
