/*
 * Audio cut bar with two draggable handles marking the start and end of a span within a given
 * duration. A middle view and a middle bar are stretched between the handles to show the
 * selection. Each handle's touch listener moves its handle by the finger's motion, clamps it
 * between its layout limit and the other handle, refits the selection through updateSelection, and
 * reports both span ends to the listener. On DOWN and UP the listeners ask the grandparent not to
 * intercept, so an enclosing container does not take over the drag. onLayout stores the handles'
 * laid-out left edges as limits, and setDuration resets the selection from them, so it relies on
 * layout having run.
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

public class CutAudioView extends FrameLayout {

    private ImageView leftHandle;

    private ImageView rightHandle;

    private View middleView;

    private View middleBar;

    /**
     * Stays -1 until setDuration; the listener is notified only while this is positive.
     */
    private int duration = -1;

    private int startTime;

    private int endTime;

    /**
     * leftLimit and rightLimit are the handles' x positions from the last layout; they bound the
     * drags, and rightLimit is also the full-scale width in the time mapping.
     */
    private float leftLimit;

    private float rightLimit;

    private float lastLeftX;

    private float lastRightX;

    private OnUpdateTimeListener timeListener;

    public CutAudioView(Context context) {
        super(context);
        initViews(context);
    }

    public CutAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CutAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cut_audio_view, this);
        // Held only locally; unlike the crop bar, the background plays no part in the drag math.
        ImageView backgroundImage = findViewById(R.id.cutBackgroundImage);
        leftHandle = findViewById(R.id.cutLeftHandle);
        rightHandle = findViewById(R.id.cutRightHandle);
        middleView = findViewById(R.id.middleView);
        middleBar = findViewById(R.id.middleBar);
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
            try {
                // Keeps the grandparent from intercepting once a handle is grabbed. The try means
                // that a view without two levels of parents only prints the exception instead of
                // failing.
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastLeftX = touchX;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Event x is relative to the handle, which moves with each setX, so touchX - lastLeftX
            // is the finger's motion since the last event. The handle may not go left of
            // leftLimit, and its right edge may not pass the right handle's left edge.
            if (leftHandle.getX() + (touchX - lastLeftX) < leftLimit) {
                leftHandle.setX(leftLimit);
            } else {
                leftHandle.setX(Math.min(leftHandle.getX() + (touchX - lastLeftX), rightHandle.getX() - leftHandle.getWidth()));
            }
            // Refits the selection before the time is reported, so the view and the times agree.
            updateSelection();
            if (timeListener != null && duration > 0) {
                // Maps x to time as a share of rightLimit: with rightLimit 400 and duration 30000,
                // x 100 gives 100 / 400 * 30000 = 7500.
                startTime = leftHandle.getX() == 0 ? 0 :
                        (int) (leftHandle.getX() / rightLimit * duration);
                timeListener.onUpdateTime(startTime, endTime);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private boolean onRightHandleTouch(View v, MotionEvent event) {
        float touchX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastRightX = touchX;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The handle may not pass rightLimit, and its left edge stays at least one left-handle
            // width right of the left handle's x.
            if (rightHandle.getX() + (touchX - lastRightX) > rightLimit) {
                rightHandle.setX(rightLimit);
            } else {
                rightHandle.setX(Math.max(rightHandle.getX() + (touchX - lastRightX), leftHandle.getX() + leftHandle.getWidth()));
            }
            updateSelection();
            if (timeListener != null && duration > 0) {
                // Measures the cut from the end: with rightLimit 400 and duration 30000, x 300
                // gives 30000 - 100 / 400 * 30000 = 22500. Exactly at rightLimit it gives the full
                // duration.
                endTime = rightHandle.getX() == rightLimit ? duration :
                        (int) (duration - (rightLimit - rightHandle.getX()) / rightLimit * duration);
                timeListener.onUpdateTime(startTime, endTime);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // Stretches the selection views between the two handles
    private void updateSelection() {
        // The width is the gap between the handles' left edges, and both views start at the left
        // handle's middle. Example: left at 0 with width 40 and right at 300 give width 300 from x
        // 20 to 320, the middle of a right handle of the same width.
        int width = (int) (rightHandle.getX() - leftHandle.getX());
        float centerX = leftHandle.getX() + (leftHandle.getWidth() / 2f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
        params.width = width;
        middleView.setLayoutParams(params);
        middleView.setX(centerX);
        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) middleBar.getLayoutParams();
        barParams.width = width;
        middleBar.setLayoutParams(barParams);
        middleBar.setX(centerX);
    }

    /**
     * Resets to the full span. The selection gets width rightLimit starting at half a left-handle
     * width, which is what updateSelection gives with the left handle at 0 and the right at
     * rightLimit. Before the first layout both limits are still 0.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        endTime = duration;
        lastLeftX = 0;
        lastRightX = 0;
        int tempLeftHandleWidth = leftHandle.getWidth();
        int tempWidth = (int) (rightLimit);
        ViewGroup.LayoutParams paramsMiddle = middleView.getLayoutParams();
        paramsMiddle.width = tempWidth;
        middleView.setLayoutParams(paramsMiddle);
        middleView.setX(tempLeftHandleWidth / 2f);
        ViewGroup.LayoutParams paramsBar = middleBar.getLayoutParams();
        paramsBar.width = tempWidth;
        middleBar.setLayoutParams(paramsBar);
        middleBar.setX(tempLeftHandleWidth / 2f);
        leftHandle.setX(leftLimit);
        rightHandle.setX(rightLimit);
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
