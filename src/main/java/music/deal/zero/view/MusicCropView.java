/*
 * Lets the user pick a time range over a music image by dragging two handles across it. Each drag
 * keeps its handle inside the limits captured by updateCropBounds, widens a mask over the cut-off
 * side and turns the handle's x into a start or end time, which goes to OnUpdateTimeListener. Call
 * updateCropBounds once the children are laid out, and call setup to supply the duration and
 * listener. Until setup gives a positive duration, dragging moves the handles but reports no
 * times.
 */
package music.deal.zero.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.IdRes;
import app.res.LayoutRes;

public class MusicCropView extends FrameLayout {
    private static final String TAG = MusicCropView.class.getSimpleName();

    private ImageView ivMusic;
    private ImageView leftCropView;
    private ImageView rightCropView;
    private View leftMaskView;
    private View rightMaskView;
    /**
     * -1 means setup has not run yet; setup uses it to tell its first call from later ones.
     */
    private int duration = -1;
    private OnUpdateTimeListener listener;

    private int startTime;
    private int endTime;

    /**
     * Drag limits, taken from the handles' x positions in updateCropBounds; rightCutX is also the
     * full-length reference in both time formulas.
     */
    private float leftCutX;
    private float rightCutX;

    /**
     * Touch x recorded on ACTION_DOWN, in the handle's own coordinates.
     */
    private float leftTouchStartX;
    private float rightTouchStartX;

    public MusicCropView(Context context) {
        this(context, null);
    }

    public MusicCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.layoutItem, this);

        ivMusic = findViewById(IdRes.ivMusic);
        leftCropView = findViewById(IdRes.leftCropView);
        rightCropView = findViewById(IdRes.rightCropView);
        leftMaskView = findViewById(IdRes.leftMaskView);
        rightMaskView = findViewById(IdRes.rightMaskView);

        setTouchListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListeners() {
        leftCropView.setOnTouchListener((view, motionEvent) -> onLeftTouch(view, motionEvent));
        rightCropView.setOnTouchListener((view, motionEvent) -> onRightTouch(view, motionEvent));
    }

    private boolean onLeftTouch(View view, MotionEvent motionEvent) {
        float touchX = motionEvent.getX();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            leftTouchStartX = touchX;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The event x is relative to the handle, which moves on every setX, so subtracting the
            // down position gives the step since the last move rather than the whole drag.
            float minDx = touchX - leftTouchStartX;

            float x = leftCropView.getX() + minDx;
            // Past the left limit the handle snaps to it; otherwise its right edge is held at the
            // right handle's x, so the two never overlap.
            if (x < leftCutX) {
                leftCropView.setX(leftCutX);
            } else {
                float maxMoveLeft = rightCropView.getX() - leftCropView.getWidth();
                leftCropView.setX(Math.min(leftCropView.getX() + minDx, maxMoveLeft));
            }
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftMaskView.getLayoutParams();
            leftParams.width = (int) leftCropView.getX();
            leftMaskView.setLayoutParams(leftParams);

            if (listener != null && duration > 0) {
                // Time grows linearly with x over rightCutX: with rightCutX 600, x 150 and
                // duration 60000, startTime is 15000.
                startTime = leftCropView.getX() == 0 ? 0 : (int)(leftCropView.getX() / rightCutX * duration);
                listener.onUpdateTime(startTime, endTime);
            }
        }
        // Returning true consumes ACTION_DOWN, so the later MOVE events keep coming to this
        // handle.
        return true;
    }

    private boolean onRightTouch(View view, MotionEvent motionEvent) {
        float touchX = motionEvent.getX();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            rightTouchStartX = touchX;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            float minDx = touchX - rightTouchStartX;

            float x = rightCropView.getX() + minDx;
            if (x > rightCutX) {
                rightCropView.setX(rightCutX);
            } else {
                // The right handle stops at the left handle's right edge.
                float maxMoveLeft = leftCropView.getX() + leftCropView.getWidth();
                rightCropView.setX(Math.max(rightCropView.getX() + minDx, maxMoveLeft));
            }
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightMaskView.getLayoutParams();
            // The right mask spans from the handle to the image's right end.
            rightParams.width = (int)(ivMusic.getWidth() - rightCropView.getX());
            rightMaskView.setLayoutParams(rightParams);

            if (listener != null && duration > 0) {
                // Measured back from the right end: with rightCutX 600, x 450 and duration 60000,
                // endTime is 60000 - 150/600*60000 = 45000; at rightCutX it is exactly duration.
                endTime = rightCropView.getX() == rightCutX ? duration : (int)(duration - (rightCutX - rightCropView.getX()) / rightCutX * duration);
                listener.onUpdateTime(startTime, endTime);
            }
        }
        return true;
    }

    /**
     * Used when setup is called again: both masks shrink to zero width and the handles return to
     * the limits, so the full range is selected again.
     */
    private void setDuration(int duration) {
        this.duration = duration;
        this.endTime = duration;

        leftTouchStartX = 0;
        rightTouchStartX = 0;
        ViewGroup.LayoutParams leftParams = leftMaskView.getLayoutParams();
        leftParams.width = 0;
        leftMaskView.setLayoutParams(leftParams);

        ViewGroup.LayoutParams rightParams = rightMaskView.getLayoutParams();
        rightParams.width = 0;
        rightMaskView.setLayoutParams(rightParams);

        leftCropView.setX(leftCutX);
        rightCropView.setX(rightCutX);
    }

    public void updateCropBounds() {
        // The image and both masks are inset by half a handle width at each end, and the masks
        // take the image's height; these sizes are only valid after layout.
        int marginLeft = leftCropView.getWidth() / 2;

        RelativeLayout.LayoutParams ivMusicLayoutParams = (RelativeLayout.LayoutParams) ivMusic.getLayoutParams();
        ivMusicLayoutParams.setMarginStart(marginLeft);
        ivMusicLayoutParams.setMarginEnd(marginLeft);
        ivMusic.setLayoutParams(ivMusicLayoutParams);

        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) leftMaskView.getLayoutParams();
        leftLayoutParams.height = ivMusic.getHeight();
        leftLayoutParams.setMarginStart(marginLeft);
        leftLayoutParams.setMarginEnd(marginLeft);
        leftMaskView.setLayoutParams(leftLayoutParams);

        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) rightMaskView.getLayoutParams();
        rightLayoutParams.height = ivMusic.getHeight();
        rightLayoutParams.setMarginStart(marginLeft);
        rightLayoutParams.setMarginEnd(marginLeft);
        rightMaskView.setLayoutParams(rightLayoutParams);

        // The handles' current positions become the drag limits, so this must run after layout and
        // before any drag, with the handles at their outer ends.
        leftCutX = leftCropView.getX();
        rightCutX = rightCropView.getX();
        Log.i(TAG, "mLeftCutX="+leftCutX+", mRightCutX="+rightCutX);
    }

    public void setup(int duration, OnUpdateTimeListener listener) {
        // Only the first call stores the listener; later calls reset the view through setDuration
        // and ignore the listener passed.
        if (this.duration == -1) {
            this.duration = duration;
            this.endTime = duration;
            this.listener = listener;
        } else {
            setDuration(duration);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first, so their measured sizes can be read; the view then
        // takes the image's width and a handle's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(ivMusic.getMeasuredWidth(), leftCropView.getMeasuredHeight());
    }

    public void setCropMusicResource(int resId) {
        ivMusic.setImageResource(resId);
    }

    public interface OnUpdateTimeListener {
        void onUpdateTime(int startTime, int endTime);
    }
}
