// Stand-in for QMUI's arch module (not served by any registry): a swipe from the left edge across a
// third of the width closes the activity, unless swipe back is turned off.
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private boolean enableSwipeBack = true;
    private float downX = -1;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableSwipeBack(boolean enable) {
        enableSwipeBack = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableSwipeBack) return super.onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX() < getResources().getDisplayMetrics().density * 24 ? event.getX() : -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downX >= 0) {
            return event.getX() - downX > getResources().getDisplayMetrics().density * 8;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enableSwipeBack && downX >= 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (event.getX() - downX > getWidth() / 3f && getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
            downX = -1;
        }
        return enableSwipeBack && downX >= 0 || super.onTouchEvent(event);
    }
}
