/*
 * Draws a horizontal bar, filled from the left, in proportion to a percentage. onSizeChanged
 * caches the view size, and setProgress stores the value and invalidates the view. onDraw then
 * fills a rectangle from that state, using a red default paint that setColor can change.
 */
package kitu.king.picture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private int progress;

    public ProgressView(Context context) {
        this(context,null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiplies before dividing to keep integer precision: a width of 400 at progress 25
        // gives 10000/100 = 100 px. The value is not clamped, so the filled width follows it
        // directly.
        canvas.drawRect(0,0,mWidth*progress /100, mHeight,mPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int mColor){
        mPaint.setColor(mColor);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

}
