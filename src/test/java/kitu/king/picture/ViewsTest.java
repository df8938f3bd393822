/*
 * Robolectric tests, run with native graphics so that drawing yields real pixels, that size each
 * editing view in a FrameLayout, drive it with synthetic drags or setters, and then check handle
 * positions, listener values or drawn pixels. The crop and audio-cut handles are checked for
 * clamping and for the time each position maps to. The graffiti, frame and progress views are
 * judged by reading bitmaps. Frame extraction runs against ShadowMediaMetadataRetriever data
 * registered under the file's path and waits on a latch for loadOver, and the text list is judged
 * by row backgrounds before and after a selection.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.adapter.TextAdapter;
import kitu.king.picture.view.ProgressView;
import kitu.king.picture.videoframe.VideoFrameExtractor;
import video.edit.lib.view.BeautyGraffitiView;
import video.edit.lib.view.CropView;
import video.edit.lib.view.CutAudioView;
import video.edit.lib.view.FrameView;
import video.edit.lib.view.GraffitiView;

/**
 * The editing views, the frame extractor and the text list, through their public calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Gives the view a real size and child positions without a window by making it the only child
     * of a FrameLayout that is measured and laid out at exactly width by height; the view must not
     * already have a parent, or addView throws.
     */
    private static <T extends View> T laidOut(T view, int width, int height) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, width, height);
        return view;
    }

    /**
     * Renders the view's current state into a new bitmap of its laid-out size, so it must run
     * after layout, since a zero width or height makes createBitmap throw; call it again after
     * each change, because the result is a snapshot.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * One down, a single move and an up, all at the same time and height, so the view gets the
     * whole horizontal distance in one step; coordinates are those of the view the events are sent
     * to.
     */
    private static void drag(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void cropHandlesMoveTheirMasksAndStopAtTheOtherHandle() {
        CropView crop = laidOut(new CropView(RuntimeEnvironment.getApplication()), 1000, 200);
        View left = crop.findViewById(R.id.leftHandle);
        View right = crop.findViewById(R.id.rightHandle);
        // A drag of 300 px is expected to put the left handle at x 300 and widen the left mask to
        // 300.
        drag(left, 0, 300, 10);
        assertEquals(300f, left.getX(), 0.5f);
        assertEquals(300, crop.findViewById(R.id.leftMask).getLayoutParams().width);
        // Far past the right handle, the left handle must stop with its right edge on the right
        // handle, so x equals right.x minus its own width.
        drag(left, 0, 5000, 10);
        assertEquals(right.getX() - left.getWidth(), left.getX(), 0.5f);
        // Far to the left, it stops at 0.
        drag(left, 0, -5000, 10);
        assertEquals(0f, left.getX(), 0.5f);
        // The right handle moves within the view, and the end time follows it.
        int[] times = new int[2];
        // The listener writes into an array because a lambda can only capture effectively final
        // locals; the duration is set first so the end time scales to 60000 ms.
        crop.setDuration(60000);
        crop.setOnUpdateTimeListener((start, end) -> times[1] = end);
        // The right handle's resting x: the view width less the handle width, e.g. 950 with a 50
        // px handle.
        float rightLimit = 1000 - right.getWidth();
        drag(right, 0, -200, 10);
        assertEquals(rightLimit - 200, right.getX(), 0.5f);
        assertEquals(200 + right.getWidth(), crop.findViewById(R.id.rightMask).getLayoutParams().width);
        // 200 / rightLimit is float division; with rightLimit 950, 60000 - 0.2105 * 60000 =
        // 47368.42, which the cast truncates to 47368.
        assertEquals((int) (60000 - 200 / rightLimit * 60000), times[1]);

        // The checks reuse rightLimit from the crop view, so they assume both right handles have
        // the same width within the same 1000 px.
        CutAudioView cut = laidOut(new CutAudioView(RuntimeEnvironment.getApplication()), 1000, 200);
        View cutLeft = cut.findViewById(R.id.cutLeftHandle);
        drag(cutLeft, 0, 200, 10);
        assertEquals(200f, cutLeft.getX(), 0.5f);
        // Dragged far left, the right handle must stop at the left handle's right edge.
        drag(cut.findViewById(R.id.cutRightHandle), 0, -5000, 10);
        assertEquals(cutLeft.getX() + cutLeft.getWidth(), cut.findViewById(R.id.cutRightHandle).getX(), 0.5f);
        cut.setDuration(60000);
        cut.setOnUpdateTimeListener((start, end) -> times[1] = end);
        drag(cut.findViewById(R.id.cutRightHandle), 0, -200, 10);
        // The expected x is again rightLimit - 200, counted from the right end, not 200 less than
        // where the previous drag left the handle.
        assertEquals(rightLimit - 200, cut.findViewById(R.id.cutRightHandle).getX(), 0.5f);
        assertEquals((int) (rightLimit - 200), cut.findViewById(R.id.middleView).getLayoutParams().width);
        assertEquals((int) (60000 - 200 / rightLimit * 60000), times[1]);
    }

    @Test
    public void graffitiStrokesLandInTheBitmapAndTheEraserClearsThem() {
        // Both graffiti views get the same checks; the explicit type argument lets the list hold
        // both as View.
        for (View view : Arrays.<View>asList(new GraffitiView(RuntimeEnvironment.getApplication()), new BeautyGraffitiView(RuntimeEnvironment.getApplication()))) {
            laidOut(view, 200, 200);
            // The bitmap is fetched once, before any stroke, and read after each drag, so the
            // checks need the view to draw into this same bitmap rather than replace it.
            Bitmap strokes = view instanceof GraffitiView ? ((GraffitiView) view).getPaintBit() : ((BeautyGraffitiView) view).getPaintBit();
            // A horizontal stroke along y 100 from x 20 to 180 passes through the checked pixel
            // (100, 100).
            drag(view, 20, 180, 100);
            assertNotEquals(0, Color.alpha(strokes.getPixel(100, 100)));
            if (view instanceof GraffitiView) {
                ((GraffitiView) view).setEraser(true);
                ((GraffitiView) view).setEraserWidth(20f);
            } else {
                ((BeautyGraffitiView) view).setEraser(true);
                ((BeautyGraffitiView) view).setEraserWidth(20f);
            }
            // The same path with a 20 px eraser must leave that pixel fully transparent.
            drag(view, 20, 180, 100);
            assertEquals(0, Color.alpha(strokes.getPixel(100, 100)));
        }
    }

    @Test
    public void frameBorderWidthFollowsTheRate() {
        FrameView frame = laidOut(new FrameView(RuntimeEnvironment.getApplication()), 200, 200);
        frame.setBgColor(Color.BLUE);
        frame.setBorderRate(1f);
        // The border is a tenth of the side at rate 1, so 15 px in lies on it.
        assertEquals(Color.BLUE, drawn(frame).getPixel(15, 100));
        // Inside the border the view paints nothing, so the centre keeps the bitmap's transparent
        // start.
        assertEquals(0, Color.alpha(drawn(frame).getPixel(100, 100)));
        frame.setBorderRate(0.5f);
        // At rate 0.5 the border on a 200 px side is 10 px by the tenth rule, so x 15 now lies
        // outside it.
        assertEquals(0, Color.alpha(drawn(frame).getPixel(15, 100)));
        // The centre shows what lies behind the view, and a new size gets a border of its own.
        Bitmap behind = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        behind.eraseColor(Color.RED);
        // Drawn over a red-filled bitmap, the centre must stay red, which shows the inside is
        // neither filled nor cleared.
        frame.draw(new Canvas(behind));
        assertEquals(Color.RED, behind.getPixel(100, 100));
        // Laying out at 300 by 300 with no new measure must give a new border: at rate 0.5 that is
        // 15 px, and x 290 is 10 px from the right edge.
        frame.layout(0, 0, 300, 300);
        assertEquals(Color.BLUE, drawn(frame).getPixel(290, 150));
    }

    @Test
    public void progressFillsItsShareOfTheWidth() {
        ProgressView progress = laidOut(new ProgressView(RuntimeEnvironment.getApplication()), 400, 20);
        progress.setProgress(25);
        Bitmap bitmap = drawn(progress);
        // At 25 the fill must cover x 90 but not x 110, bracketing 100 px, a quarter of 400, so 25
        // is read as a share of 100.
        assertEquals(Color.RED, bitmap.getPixel(90, 10));
        assertEquals(0, Color.alpha(bitmap.getPixel(110, 10)));
    }

    @Test
    public void extractorHandsBackTheFramesAskedForThenLoadOver() throws Exception {
        String path = MediaFiles.video(RuntimeEnvironment.getApplication().getFilesDir(), "frames.mp4", 4).getPath();
        // The shadow matches registered data by data source, so it is built from the same path
        // string that extract passes to the extractor.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Frames at 800, 1600, 2400 and 3200 ms; addFrame takes microseconds, hence the factor of
        // 1000, and four frames match the four asked for.
        for (long ms = 800; ms < 4000; ms += 800) {
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        }
        List<Bitmap> frames = new ArrayList<>();
        assertTrue(extract(path, frames));
        assertEquals(4, frames.size());

        // A file that can't be opened hands back no frame and still ends.
        String missing = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.mp4").getPath();
        // Registering an exception for this source makes the shadow retriever throw when the
        // extractor sets it as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(missing)), new IllegalArgumentException(missing));
        assertTrue(extract(missing, frames));
        // The list is reused, so a size still of 4 proves the failed file added nothing.
        assertEquals(4, frames.size());
    }

    /** Asks for four frames of the file, adding them to frames; true once loadOver came. */
    private static boolean extract(String path, List<Bitmap> frames) throws InterruptedException {
        // Counted down once by loadOver; await returns false if that has not happened within 10
        // seconds.
        CountDownLatch over = new CountDownLatch(1);
        VideoFrameExtractor.extractFrames(path, 4, new VideoFrameExtractor.FrameCallback() {
            @Override
            public void loadItemFrame(Bitmap frame) {
                frames.add(frame);
            }

            @Override
            public void loadOver() {
                over.countDown();
            }
        });
        return over.await(10, TimeUnit.SECONDS);
    }

    @Test
    public void textListHighlightsTheSelectedRow() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        // Without a layout manager the RecyclerView lays out no rows, and every view-holder lookup
        // returns null.
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        TextAdapter adapter = new TextAdapter(new ArrayList<>(Arrays.asList("16 kbit/s", "32 kbit/s", "64 kbit/s")));
        list.setAdapter(adapter);
        // 600 px tall is enough for all three rows to be bound, so each position has a view
        // holder.
        laidOut(list, 400, 600);
        // Before any selection, row 0 is expected to carry the highlight colour.
        assertEquals(0xFFEFEFEF, ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertEquals("32 kbit/s", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        // The adapter is expected to report true when the selection moves to a new row.
        assertTrue(adapter.setSelectedPosition(2));
        ((View) list.getParent()).measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        ((View) list.getParent()).layout(0, 0, 400, 600);
        // Measuring and laying out the parent again lets the RecyclerView apply the adapter's
        // pending change and rebind the rows before their backgrounds are read.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertEquals(0xFFEFEFEF, ((ColorDrawable) list.findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor());
    }
}
