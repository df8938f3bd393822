/*
 * Paints a background, either a solid colour or a resource image scaled to cover the view, into a
 * bitmap the size of the view. It then clears a rounded rectangle in the middle so what lies
 * behind shows through, leaving a border whose thickness and corner radius scale with borderRate.
 * Each setter records its choice and invalidates, and every onDraw rebuilds the whole cache before
 * copying it to the screen.
 */
package video.edit.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FrameView extends View {

    private Paint borderPaint;

    private Bitmap cacheBitmap;

    private int bgColor = Color.WHITE;

    private int bgResId;

    private boolean useColorBg = true;

    /**
     * The inset on each side is borderRate tenths of the view's width or height, so the default
     * 0.5 gives an inset of 5% of each dimension.
     */
    private float borderRate = 0.5f;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public FrameView(Context context) {
        super(context);
        initPaint();
    }

    private void drawFrame(Canvas canvas) {
        int srcWidth = getWidth();
        int srcHeight = getHeight();
        // The cache is created at the first draw's size and made again when the size changes. The
        // view must already have a non-zero size at that point.
        if (cacheBitmap == null || cacheBitmap.getWidth() != srcWidth || cacheBitmap.getHeight() != srcHeight) {
            cacheBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        }
        // The cache keeps no content between draws; the colour or the covering image repaints all
        // of it before the frame is cleared.
        Canvas cacheCanvas = new Canvas(cacheBitmap);
        if (useColorBg) {
            cacheCanvas.drawColor(bgColor);
        } else {
            // The resource is decoded and scaled again on every draw.
            Bitmap bitmapResBg = BitmapFactory.decodeResource(getResources(), bgResId);
            // Scales the image so its shorter side matches the view's longer side, covering both
            // directions. Example: a 1080x1920 view and a 500x800 image give 1920 / 500 = 3.84, a
            // 1920x3072 image drawn at (-420, -576) so it is centred.
            float screenRatio = Math.max(srcWidth, srcHeight) * 1.0f / Math.min(bitmapResBg.getWidth(), bitmapResBg.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(screenRatio, screenRatio);
            Bitmap scaleBitmap = Bitmap.createBitmap(bitmapResBg, 0, 0, bitmapResBg.getWidth(), bitmapResBg.getHeight(), matrix, true);
            cacheCanvas.drawBitmap(scaleBitmap,(srcWidth - scaleBitmap.getWidth()) / 2f, (srcHeight - scaleBitmap.getHeight()) / 2f, null);
        }
        RectF frame = new RectF();
        // Example: a 1000x800 view with borderRate 0.5 gives the frame 50, 40, 950, 760 and a
        // corner of max(900, 720) / 10 * 0.5 = 45.
        frame.left = srcWidth / 10f * borderRate;
        frame.top = srcHeight / 10f * borderRate;
        frame.right = srcWidth - frame.left;
        frame.bottom = srcHeight - frame.top;
        float corner = Math.max(frame.right - frame.left, frame.bottom - frame.top) / 10f * borderRate;
        // With SRC_IN the result is the paint's colour scaled by the destination alpha, and the
        // paint's alpha is 0, so every pixel inside the frame becomes transparent.
        cacheCanvas.drawRoundRect(frame, corner, corner, borderPaint);
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
    }

    private void initPaint() {
        borderPaint = new Paint();
        borderPaint.setAlpha(0);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas);
    }

    public void setBgColor(int color) {
        this.useColorBg = true;
        this.bgColor = color;
        invalidate();
    }

    /**
     * The id must decode to a bitmap; it is read on the next draw.
     */
    public void setBgRes(int resId) {
        this.useColorBg = false;
        this.bgResId = resId;
        invalidate();
    }

    public void setBorderRate(float borderRate) {
        this.borderRate = borderRate;
        invalidate();
    }
}
