/*
 * Lets the user draw freehand strokes with a finger onto an offscreen ARGB bitmap the size of the
 * view, which onDraw then copies to the screen. The bitmap and its canvas are made in
 * onSizeChanged at the first non-zero size. Each touch move draws one segment from the previous
 * touch point to the current one, using the colour paint or the clearing paint depending on the
 * eraser flag. Callers set colour, widths and eraser mode between strokes, and getPaintBit returns
 * the live bitmap, which is recycled on detach.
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

public class GraffitiView extends View {

    private Paint graffitiPaint;
    private Paint eraserPaint;
    private float lastX;
    private float lastY;
    /**
     * When true, move events draw with eraserPaint instead of graffitiPaint.
     */
    private boolean eraser;
    /**
     * Holds every stroke drawn so far; it and paintCanvas stay null until the first non-zero size.
     */
    private Bitmap paintBitmap;
    private Canvas paintCanvas = null;
    private int color = Color.WHITE;

    public GraffitiView(Context context) {
        super(context);
        initPaints();
    }

    public GraffitiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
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
     * Returns the live bitmap, not a copy; it is null before the first non-zero size and after
     * detach.
     */
    public Bitmap getPaintBit() {
        return paintBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the pixel memory and drops the reference so onDraw then skips drawing.
        if (paintBitmap != null && !paintBitmap.isRecycled()) {
            paintBitmap.recycle();
            paintBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintBitmap != null) {
            // Prints the layer's size, e.g. "1080_600", to standard output on every frame drawn.
            System.out.println(paintBitmap.getWidth() + "_" + paintBitmap.getHeight());
            canvas.drawBitmap(paintBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Strokes are drawn into a bitmap of the view's size, made once at the first real size.
        if (paintBitmap == null && w > 0 && h > 0) {
            // A later size change keeps this first bitmap, so strokes survive resizes but the
            // layer does not follow the new size.
            paintBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            paintCanvas = new Canvas(paintBitmap);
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
            // MOVE events arrive here.
            case MotionEvent.ACTION_DOWN:
                lastX = positionX;
                lastY = positionY;
                isDraw = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDraw = false;
                break;
            // Draws only the segment since the previous event, then makes the current point the
            // new start. Example: DOWN at (5,5), then MOVE to (9,8) draws (5,5)-(9,8), and the
            // next MOVE starts from (9,8).
            case MotionEvent.ACTION_MOVE:
                if (eraser) {
                    paintCanvas.drawLine(lastX, lastY, positionX, positionY, eraserPaint);
                } else {
                    paintCanvas.drawLine(lastX, lastY, positionX, positionY, graffitiPaint);
                }
                lastX = positionX;
                lastY = positionY;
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
