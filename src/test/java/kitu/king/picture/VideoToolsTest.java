/*
 * Tests the tools home screen, its trial and ad gate, and three video tools, using audio and video
 * files that MediaFiles generates in the app's files directory. Before each test ads are on, the
 * user is logged out, the MediaFiles players are cleared and three gated views have their trial
 * counters set to 3, which means the trial is used up. The routing test taps each tool, hands a
 * picker result back to MainActivity and reads which activity it starts. The gate test clears the
 * counters and walks through the trial, dialog, login and VIP paths. The video tests drive each
 * tool, poll until the export finishes and check the saved file's duration or container.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quexin.pickmedialib.MediaModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kitu.king.picture.activity.music.MusicAudioActivity;
import kitu.king.picture.activity.music.MusicCropActivity;
import kitu.king.picture.activity.music.MusicMergeActivity;
import kitu.king.picture.activity.video.CutActivity;
import kitu.king.picture.activity.video.VideoFormatActivity;
import kitu.king.picture.activity.video.VideoSpeedActivity;
import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.loginAndVip.model.User;
import kitu.king.picture.loginAndVip.ui.LoginIndexActivity;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;
import kitu.king.picture.util.UserManager;
import media.app.base.event.VideoSavedEvent;

/**
 * The tools page with its ad gate and routing, and the three video tools on videos made here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    private File dir;

    @Before
    public void adsOnAndTrialsUsed() {
        Screens.closeAll();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        AdConfig.adsDisabled = false;
        UserManager.getInstance().logout();
        MediaFiles.players.clear();
        // A count of 3 matches the three free uses the gate test sees; commit writes
        // synchronously, so the values are in place before any screen reads them.
        for (String view : new String[]{"img", "qib1", "qib2"}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("huawei_trial", Context.MODE_PRIVATE).edit().putInt("ToolFrame_" + view, 3).commit();
        }
    }

    /**
     * RecyclerView creates view holders only in a layout pass, so the list is measured and laid
     * out at 1000x2000 first; without this, findViewHolderForAdapterPosition returns null.
     */
    private static View toolIcon(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.funList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clears the queued starts after taking the picker intent, so that awaitStarted returns the
     * screen the result leads to. Several files go into ClipData with the first also set as data,
     * and if nothing starts within 1 second the result is null and getComponent throws.
     */
    private static String pick(MainActivity main, MediaModel... picked) throws Exception {
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent result = new Intent().setData(Uri.fromFile(new File(picked[0].getPath())));
        if (picked.length > 1) {
            ClipData clip = ClipData.newRawUri("media", Uri.fromFile(new File(picked[0].getPath())));
            for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(picked[i].getPath()))));
            result.setClipData(clip);
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
        return Screens.awaitStarted(1000).getComponent().getClassName();
    }

    @Test
    public void toolsRouteEachPickToItsToolForAVipAfterTheTrial() throws Exception {
        MediaModel a1 = MediaFiles.audio(dir, "r1.mp3", 2);
        MediaModel a2 = MediaFiles.audio(dir, "r2.mp3", 2);
        MediaModel v = MediaFiles.video(dir, "r.mp4", 2);
        Screens.beVip();
        MainActivity main = Screens.open(MainActivity.class);
        // Each row holds a list position, the tool it must open and the files picked; positions 2
        // and 3 take two audio files, and positions 5 to 7 take the video.
        Object[][] routes = {{0, MusicCropActivity.class, new MediaModel[]{a1}}, {1, kitu.king.picture.activity.music.MusicSpeedActivity.class, new MediaModel[]{a1}},
                {2, MusicMergeActivity.class, new MediaModel[]{a1, a2}}, {3, kitu.king.picture.activity.music.MusicMixActivity.class, new MediaModel[]{a1, a2}},
                {4, kitu.king.picture.activity.music.MusicAdjustActivity.class, new MediaModel[]{a1}}, {5, MusicAudioActivity.class, new MediaModel[]{v}},
                {6, CutActivity.class, new MediaModel[]{v}}, {7, VideoSpeedActivity.class, new MediaModel[]{v}}};
        for (Object[] route : routes) {
            toolIcon(main, (Integer) route[0]).performClick();
            // Even for a VIP the used-up trial produces a toast, and the pick then goes ahead.
            assertEquals("免费试用已结束，开通会员可继续使用", ShadowToast.getTextOfLatestToast());
            // Runs the queued main-looper tasks so that the picker has been started before pick
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(((Class<?>) route[1]).getName(), pick(main, (MediaModel[]) route[2]));
        }
        // Merging needs two files: one is no pick.
        toolIcon(main, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a1.getPath()))));
        assertEquals(null, Screens.awaitStarted(300));

        main.findViewById(R.id.qib1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kitu.king.picture.activity.music.MusicTransformActivity.class.getName(), pick(main, a1));
        main.findViewById(R.id.qib2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoFormatActivity.class.getName(), pick(main, v));
    }

    @Test
    public void adGateTrialThenVipThenLoginWhenAdsAreOff() throws Exception {
        // Clearing the counters restores the full trial of three uses for this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("huawei_trial", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity main = Screens.open(MainActivity.class);
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.qib1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("the trial lets use " + i + " through", "audio/*", shadowOf(main).getNextStartedActivityForResult().intent.getType());
        }
        // After the trial the dialog offers no ad, only buying (login first) and closing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.qib1).performClick();
        // The gate dialog appears once the looper has advanced 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog gate = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, gate.findViewById(R.id.showAd).getVisibility());
        // The ad option is both hidden and laid out at zero height.
        assertEquals(0, Screens.findText(gate.getWindow().getDecorView(), "看广告免费使用").getHeight());
        gate.findViewById(R.id.close).performClick();
        assertEquals(null, Screens.awaitStarted(300));
        main.findViewById(R.id.qib1).performClick();
        // Buying while logged out leads to login, and a plain non-VIP user is sent to the VIP
        // centre instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        assertEquals(LoginIndexActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());
        User plain = new User();
        plain.setUsername("plain");
        UserManager.getInstance().saveUser(plain);
        main.findViewById(R.id.qib1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        assertEquals(VipCenterActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());

        // The reset makes a null latest dialog prove that a VIP skips the gate entirely.
        Screens.beVip();
        ShadowDialog.reset();
        main.findViewById(R.id.qib1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("audio/*", shadowOf(main).getNextStartedActivityForResult().intent.getType());

        // With ads off there is no dialog at all: a logged-out user goes straight to login and a
        // plain user to the VIP centre.
        AdConfig.adsDisabled = true;
        UserManager.getInstance().logout();
        main.findViewById(R.id.qib1).performClick();
        assertEquals(LoginIndexActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());
        UserManager.getInstance().saveUser(plain);
        main.findViewById(R.id.qib1).performClick();
        assertEquals(VipCenterActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());
    }

    /**
     * Passes the file path in the Video extra, prepares every player that MediaFiles tracks, then
     * runs the looper so the screen's prepared callbacks fire before the test touches it.
     */
    private static <T extends Activity> T openVideo(Class<T> type, MediaModel video) throws Exception {
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Video", video.getPath()));
        MediaFiles.prepareAll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits up to 300 times 100 ms, about 30 seconds, for the tool to finish itself, and requires
     * the success toast.
     */
    private static void awaitExported(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) Screens.settle(100);
        assertTrue("the export did not finish", activity.isFinishing());
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutExportsTheChosenRangeOrSaysNothingWasCut() throws Exception {
        CutActivity cut = openVideo(CutActivity.class, MediaFiles.video(dir, "c.mp4", 4));
        cut.findViewById(R.id.top_bar_right_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exporting with the full range untouched only shows a dialog that nothing was cut.
        assertTrue(Screens.dialogShown("未裁剪，无需导出"));

        View range = cut.findViewById(R.id.cutVideoView);
        // Dragging the start handle from x = 0 to a quarter of the width moves the start to 1 s of
        // the 4-second clip, so the label reads 00:01 and the export lasts about 3 s.
        long now = SystemClock.uptimeMillis();
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 10, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, range.getWidth() / 4f, 10, 0));
        assertEquals("00:01", ((TextView) cut.findViewById(R.id.tv_time1)).getText().toString());
        cut.findViewById(R.id.top_bar_right_image).performClick();
        awaitExported(cut);
        assertEquals(3.0, MediaFiles.seconds(MediaFiles.newest(App.getInstance().getSavePath()).getPath()), 0.3);
    }

    public static class SavedEvents {
        final List<VideoSavedEvent> events = new ArrayList<>();

        @Subscribe
        public void onSaved(VideoSavedEvent event) {
            events.add(event);
        }
    }

    @Test
    public void speedDoublesTheVideoAndPostsTheSavedEvent() throws Exception {
        SavedEvents saved = new SavedEvents();
        EventBus.getDefault().register(saved);
        VideoSpeedActivity speed = openVideo(VideoSpeedActivity.class, MediaFiles.video(dir, "s.mp4", 4));
        video.edit.lib.view.WheelView wheel = speed.findViewById(R.id.wheel_view_speed);
        // The fourth wheel entry halves the duration, turning the 4-second clip into about 2 s.
        wheel.getChildAt(3).performClick();
        speed.findViewById(R.id.top_bar_right_image).performClick();
        awaitExported(speed);
        // Gives the saved event one second of looper time to be posted before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, saved.events.size());
        EventBus.getDefault().unregister(saved);
        assertEquals(2.0, MediaFiles.seconds(MediaFiles.newest(App.getInstance().getSavePath()).getPath()), 0.3);
    }

    @Test
    public void formatConvertsToTheContainerPicked() throws Exception {
        MediaModel video = MediaFiles.video(dir, "f.mp4", 2);
        VideoFormatActivity format = Screens.open(new Intent(RuntimeEnvironment.getApplication(), VideoFormatActivity.class)
                .putParcelableArrayListExtra("paths", new ArrayList<>(Arrays.asList(video, MediaFiles.video(dir, "g.mp4", 2)))));
        ((TextView) format.findViewById(R.id.qib_gs)).setText("MKV");
        format.findViewById(R.id.chooseVideo0).performClick();
        TextView savedPath = format.findViewById(R.id.tv_savepath);
        // Polls for up to about 30 seconds until the tool shows the save path of the last
        // converted file.
        for (int i = 0; i < 300 && savedPath.getText().length() == 0; i++) Screens.settle(100);
        // Each video of the batch is kept in its own file.
        assertEquals(2, new java.io.File(App.getInstance().getSavePath()).list((folder, name) -> name.startsWith("转换_") && name.endsWith(".MKV")).length);
        String path = MediaFiles.newest(App.getInstance().getSavePath()).getPath();
        assertEquals("保存地址：" + path, savedPath.getText().toString());
        // ffprobe's format name for a Matroska file contains matroska, which confirms the
        // container changed.
        assertTrue(MediaFiles.run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", path).contains("matroska"));
    }
}
