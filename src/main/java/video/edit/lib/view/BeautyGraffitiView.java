/*
 * Lets the user draw freehand strokes with a finger onto an offscreen ARGB bitmap the size of the
 * view, which onDraw then copies to the screen. The bitmap and its canvas are made in onMeasure
 * the first time the measured size is non-zero. Each touch move draws one line segment from the
 * previous touch point to the current one, using either the colour paint or the clearing paint
 * depending on the eraser flag. Callers set colour, stroke widths and eraser mode between strokes,
 * and getPaintBit hands out the drawn bitmap, which is recycled when the view leaves its window.
 */
package video.edit.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BeautyGraffitiView extends View {

    private Paint graffitiPaint;
    private Paint eraserPaint;
    private float lastX;
    private float lastY;
    /**
     * When true, move events draw with eraserPaint instead of graffitiPaint.
     */
    private boolean eraser;
    /**
     * Holds every stroke drawn so far. It and paintCanvas stay null until the view has a non-zero
     * measured size.
     */
    private Bitmap paintBitmap;
    private Canvas paintCanvas = null;
    /**
     * Kept beside the paint so getColor returns the value last set; starts as white.
     */
    private int color = Color.WHITE;

    public BeautyGraffitiView(Context context) {
        super(context);
        initPaints();
    }

    public BeautyGraffitiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public BeautyGraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Makes the stroke layer at the measured size, e.g. a 1080x600 view gets a 1080x600 ARGB_8888
     * bitmap at four bytes per pixel. With a zero width or height nothing is made and both fields
     * stay null.
     */
    private void initBitmap() {
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            paintBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            paintCanvas = new Canvas(paintBitmap);
        }
    }

    /**
     * Both paints start 5 px wide with round joins and caps, so consecutive short segments meet
     * without visible gaps.
     */
    private void initPaints() {
        graffitiPaint = new Paint();
        graffitiPaint.setAntiAlias(true);
        graffitiPaint.setColor(color);
        graffitiPaint.setStrokeJoin(Paint.Join.ROUND);
        graffitiPaint.setStrokeCap(Paint.Cap.ROUND);
        graffitiPaint.setStrokeWidth(5f);

        // Transparent DST_IN stroke clears what is already drawn
        eraserPaint = new Paint();
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(5f);
    }

    public int getColor() {
        return color;
    }

    public float getEraserWidth() {
        return eraserPaint.getStrokeWidth();
    }

    public float getGraffitiWidth() {
        return graffitiPaint.getStrokeWidth();
    }

    /**
     * Returns the live stroke bitmap, not a copy; it is null before the first non-zero measure and
     * after detach, and a reference kept past detach points at a recycled bitmap.
     */
    public Bitmap getPaintBit() {
        return paintBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the pixel memory and drops the reference, so onDraw then skips drawing and the
        // next measure builds a fresh empty bitmap.
        if (paintBitmap != null && !paintBitmap.isRecycled()) {
            paintBitmap.recycle();
            paintBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first non-zero measure there is no layer, so only what super draws is shown.
        if (paintBitmap != null) {
            canvas.drawBitmap(paintBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Built only once, so a later size change keeps the first bitmap: strokes survive
        // re-measures, but the layer does not follow the view's new size.
        if (paintBitmap == null) {
            initBitmap();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Starts from the superclass result so base click handling still sees the event; the
        // switch then overrides it for the gesture actions.
        boolean isDraw = super.onTouchEvent(event);
        float positionX = event.getX();
        float positionY = event.getY();
        switch (event.getAction()) {
            // Records where the stroke starts; returning true claims the gesture so the following
            // MOVE events reach this view.
            case MotionEvent.ACTION_DOWN:
                lastX = positionX;
                lastY = positionY;
                isDraw = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDraw = false;
                break;
            // Each move draws only the segment since the previous event, then makes the current
            // point the new start. Example: DOWN at (10,10), then MOVE to (14,12) and MOVE to
            // (20,15) draw (10,10)-(14,12) and then (14,12)-(20,15).
            case MotionEvent.ACTION_MOVE:
                if (eraser) {
                    paintCanvas.drawLine(lastX, lastY, positionX, positionY, eraserPaint);
                } else {
                    paintCanvas.drawLine(lastX, lastY, positionX, positionY, graffitiPaint);
                }
                lastX = positionX;
                lastY = positionY;
                // Schedules onDraw so the new segment is copied to the screen.
                postInvalidate();
                isDraw = true;
                break;
        }
        return isDraw;
    }

    /**
     * Affects only strokes drawn after this call; strokes already in the bitmap keep their colour.
     */
    public void setColor(int color) {
        this.color = color;
        graffitiPaint.setColor(color);
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public void setEraserWidth(float width) {
        eraserPaint.setStrokeWidth(width);
    }

    public void setGraffitiWidth(float width) {
        graffitiPaint.setStrokeWidth(width);
    }
}
