package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quexin.pickmedialib.MediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kitu.king.picture.activity.music.MusicAdjustActivity;
import kitu.king.picture.activity.music.MusicAudioActivity;
import kitu.king.picture.activity.music.MusicCropActivity;
import kitu.king.picture.activity.music.MusicMergeActivity;
import kitu.king.picture.activity.music.MusicMixActivity;
import kitu.king.picture.activity.music.MusicSpeedActivity;
import kitu.king.picture.activity.music.MusicTransformActivity;

/**
 * The seven audio tools run their FFmpeg commands on files made here, and the saved files are read
 * back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {
    private File dir;
    private String saveDir;

    @Before
    public void folders() {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        saveDir = App.getInstance().getSavePath();
        MediaFiles.players.clear();
    }

    private static <T extends Activity> T open(Class<T> type, String key, android.os.Parcelable model) throws Exception {
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, model));
        MediaFiles.prepareAll();
        return activity;
    }

    private static <T extends Activity> T openList(Class<T> type, MediaModel... models) throws Exception {
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putParcelableArrayListExtra("List", new ArrayList<>(Arrays.asList(models))));
        MediaFiles.prepareAll();
        return activity;
    }

    /** Lays out the format list, as a screen would, and taps the format at position. */
    private static void chooseFormat(Activity tool, int position) {
        RecyclerView formats = tool.findViewById(R.id.recycler_transform);
        formats.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        formats.layout(0, 0, 1000, 400);
        formats.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void awaitSaved(Activity activity) throws Exception {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) Screens.settle(100);
        assertTrue("the tool did not finish", activity.isFinishing());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for a tool that stays open to write its file, and for ffmpeg to finish it. */
    private void awaitFirstSave() throws InterruptedException {
        for (int i = 0; i < 300 && saved() == 0; i++) Screens.settle(100);
        Screens.settle(500);
    }

    private int saved() {
        String[] files = new File(saveDir).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void cropCutsTheChosenRangeAndRefusesUnderOneSecond() throws Exception {
        MusicCropActivity crop = open(MusicCropActivity.class, "Model", MediaFiles.audio(dir, "a.mp3", 5));
        crop.onUpdateTime(1000, 1500);
        crop.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(300);
        assertEquals(0, saved());
        crop.onUpdateTime(1000, 3000);
        crop.findViewById(R.id.tvConfirm).performClick();
        awaitSaved(crop);
        assertEquals(2.0, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.1);
    }

    @Test
    public void speedRunsAtempoFromItsList() throws Exception {
        MusicSpeedActivity speed = open(MusicSpeedActivity.class, "Model", MediaFiles.audio(dir, "s.mp3", 4));
        ((SeekBar) speed.findViewById(R.id.sbSpeed)).setProgress(4);
        speed.findViewById(R.id.tvSave).performClick();
        awaitSaved(speed);
        assertEquals(2.0, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.15);
    }

    @Test
    public void mergeJoinsTheTrimmedFilesAndDeletesTheCuts() throws Exception {
        MusicMergeActivity merge = openList(MusicMergeActivity.class, MediaFiles.audio(dir, "m1.mp3", 2), MediaFiles.audio(dir, "m2.mp3", 3));
        merge.findViewById(R.id.button_confirm).performClick();
        awaitFirstSave();
        assertEquals(5.0, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.2);
        assertFalse(new File(App.getInstance().getCachePath(), "temp0.mp3").exists());
    }

    @Test
    public void mixTakesTheLongestInput() throws Exception {
        MusicMixActivity mix = openList(MusicMixActivity.class, MediaFiles.audio(dir, "x1.mp3", 2), MediaFiles.audio(dir, "x2.mp3", 3));
        mix.findViewById(R.id.tvSave).performClick();
        awaitFirstSave();
        assertEquals(3.0, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.2);
    }

    @Test
    public void adjustAppliesTheChosenSampleRateAndBitRate() throws Exception {
        MusicAdjustActivity adjust = open(MusicAdjustActivity.class, "Model", MediaFiles.audio(dir, "j.mp3", 3));
        for (int[] choice : new int[][]{{R.id.qtv_ar, 2}, {R.id.qtv_ab, 1}}) {
            adjust.findViewById(choice[0]).performClick();
            android.app.Dialog sheet = ShadowDialog.getLatestDialog();
            RecyclerView list = sheet.findViewById(R.id.recycler_adjust);
            ((app.adapter.TextAdapter) list.getAdapter()).setSelectedPosition(choice[1]);
            sheet.findViewById(R.id.qib_sure).performClick();
        }
        adjust.findViewById(R.id.qib_save).performClick();
        awaitSaved(adjust);
        assertEquals("32000", MediaFiles.probe(MediaFiles.newest(saveDir).getPath(), "sample_rate"));
        assertEquals("32000", MediaFiles.probe(MediaFiles.newest(saveDir).getPath(), "bit_rate"));
    }

    @Test
    public void extractWritesTheVideosSoundInTheChosenFormatAtItsLevel() throws Exception {
        MediaModel video = MediaFiles.video(dir, "v.mp4", 3);
        MusicAudioActivity extract = open(MusicAudioActivity.class, "Model", video);
        chooseFormat(extract, 1);
        extract.findViewById(R.id.tvSave).performClick();
        awaitSaved(extract);
        File out = MediaFiles.newest(saveDir);
        assertTrue(out.getName().endsWith(".wav"));
        assertEquals("pcm_s16le", MediaFiles.probe(out.getPath(), "codec_name"));
        // The slider starts at 100%: the level is kept.
        assertEquals(MediaFiles.meanVolume(video.getPath(), 0, 3), MediaFiles.meanVolume(out.getPath(), 0, 3), 1.0);
    }

    @Test
    public void transformConvertsTheRangeAndReportsAnUnreadableFile() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicTransformActivity transform = open(MusicTransformActivity.class, "Model", MediaFiles.audio(dir, "t.mp3", 3));
        chooseFormat(transform, 1);
        transform.findViewById(R.id.qib_save).performClick();
        awaitSaved(transform);
        assertTrue(MediaFiles.newest(saveDir).getName().endsWith(".wav"));

        File broken = new File(dir, "broken.mp3");
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3, 4});
        MusicCropActivity crop = open(MusicCropActivity.class, "Model", MediaFiles.register(broken, 3000, 3));
        crop.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(3000);
        assertTrue(Screens.dialogShown("音频有误或已被处理过！"));
        assertFalse(crop.isFinishing());
    }
}
