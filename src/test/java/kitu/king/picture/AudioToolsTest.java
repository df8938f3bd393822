/*
 * Drives the audio tool screens under Robolectric on real tones and videos made with ffmpeg, then
 * reads the saved output back with ffprobe to check its length, codec, sample rate, bit rate,
 * pitch and loudness. Each test opens a screen with one media extra or a list of them, fires the
 * prepared listeners so the screen's players act as ready, sets a range or option, and taps save.
 * It then waits until the screen finishes or a file appears in the save folder. The static players
 * list is cleared before each test, so an index taken from its size points at a player made in
 * that test. The last test checks that pausing keeps the playback position and that closing each
 * screen releases its players and shuts down its executors.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quexin.pickmedialib.MediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import kitu.king.picture.activity.music.FadeActivity;
import kitu.king.picture.activity.music.MusicAdjustActivity;
import kitu.king.picture.activity.music.MusicAudioActivity;
import kitu.king.picture.activity.music.MusicCropActivity;
import kitu.king.picture.activity.music.MusicMergeActivity;
import kitu.king.picture.activity.music.MusicMixActivity;
import kitu.king.picture.activity.music.MusicSpeedActivity;
import kitu.king.picture.activity.music.MusicTextActivity;
import kitu.king.picture.activity.music.MusicTransformActivity;
import kitu.king.picture.activity.music.ToTextActivity;
import kitu.king.picture.activity.music.VoiceActivity;
import kitu.king.picture.activity.music.VolumeActivity;
import music.deal.zero.view.MusicCropView;

/**
 * The seven audio tools run their FFmpeg commands on files made here, and the saved files are read
 * back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {
    /**
     * Folder where the input media for each test is written.
     */
    private File dir;
    /**
     * Folder the tools write into; saved() and MediaFiles.newest read it.
     */
    private String saveDir;

    @Before
    public void folders() {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        saveDir = App.getInstance().getSavePath();
        // The list is static and fills from every test, so it is emptied here to keep positions in
        // it local to one test.
        MediaFiles.players.clear();
    }

    /**
     * Puts a single Parcelable under key and opens the screen.
     */
    private static <T extends Activity> T open(Class<T> type, String key, android.os.Parcelable model) throws Exception {
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, model));
        // Must come after the screen opens, because the screen creates its player while opening
        // and prepareAll only reaches players already in the list.
        MediaFiles.prepareAll();
        return activity;
    }

    /**
     * Multi-file tools read their inputs as an ArrayList under "List".
     */
    private static <T extends Activity> T openList(Class<T> type, MediaModel... models) throws Exception {
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putParcelableArrayListExtra("List", new ArrayList<>(Arrays.asList(models))));
        MediaFiles.prepareAll();
        return activity;
    }

    /** Lays out the format list, as a screen would, and taps the format at position. */
    private static void chooseFormat(Activity tool, int position) {
        RecyclerView formats = tool.findViewById(R.id.recycler_transform);
        // A RecyclerView makes no view holders until it is measured and laid out, so without these
        // two steps the lookup below finds nothing for the position.
        formats.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        formats.layout(0, 0, 1000, 400);
        formats.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Polls in up to 300 rounds of settle(100) and stops early once the tool finishes itself,
     * which it does after a save; it then checks that the latest toast is the saved message.
     */
    private void awaitSaved(Activity activity) throws Exception {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) Screens.settle(100);
        assertTrue("the tool did not finish", activity.isFinishing());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for a tool that stays open to write its file, and for ffmpeg to finish it. */
    private void awaitFirstSave() throws InterruptedException {
        // Merge and mix stay open after saving, so progress is read from the folder's file count;
        // this only signals a new save when the folder starts empty in the test.
        for (int i = 0; i < 300 && saved() == 0; i++) Screens.settle(100);
        Screens.settle(500);
    }

    /** Reports a range from a row's crop view, as its handles do when dragged. */
    private static void cropRow(Activity tool, int row, int start, int end) throws Exception {
        // The crop view keeps its listener in a private field, so it is read by reflection and
        // called with the same onUpdateTime a drag would make.
        Field listener = MusicCropView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // Each input file has one child row in ll_music_list, in the order the files were passed.
        View item = ((LinearLayout) tool.findViewById(R.id.ll_music_list)).getChildAt(row);
        ((MusicCropView.OnUpdateTimeListener) listener.get(item.findViewById(R.id.music_crop_view))).onUpdateTime(start, end);
        // The row's end-time label, formatted by the picker library, proves the range reached the
        // row.
        assertEquals(com.quexin.pickmedialib.MediaUtil.formatTime(end), ((TextView) item.findViewById(R.id.tvCheckEndTime)).getText().toString());
    }

    private int saved() {
        // list() gives null when the folder does not exist, which counts as no saved files.
        String[] files = new File(saveDir).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void cropCutsTheChosenRangeAndRefusesUnderOneSecond() throws Exception {
        MusicCropActivity crop = open(MusicCropActivity.class, "Model", MediaFiles.audio(dir, "a.mp3", 5));
        // 1000 to 1500 ms is 0.5 s, under one second, so confirm must write nothing.
        crop.onUpdateTime(1000, 1500);
        crop.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(300);
        assertEquals(0, saved());
        // 1000 to 3500 ms is 2.5 s, which the saved file's length must match within 0.1 s.
        crop.onUpdateTime(1000, 3500);
        crop.findViewById(R.id.tvConfirm).performClick();
        awaitSaved(crop);
        assertEquals(2.5, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.1);
    }

    @Test
    public void speedRunsAtempoFromItsList() throws Exception {
        MusicSpeedActivity speed = open(MusicSpeedActivity.class, "Model", MediaFiles.audio(dir, "s.mp3", 4));
        ((SeekBar) speed.findViewById(R.id.sbSpeed)).setProgress(2);
        assertEquals("音速：x0.75", ((TextView) speed.findViewById(R.id.tvSpeed)).getText().toString());
        ((SeekBar) speed.findViewById(R.id.sbSpeed)).setProgress(4);
        speed.findViewById(R.id.tvSave).performClick();
        awaitSaved(speed);
        assertEquals(2.0, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.15);

        // An octave up doubles a 440 Hz tone, whatever the file's sample rate.
        File tone = new File(dir, "s44.mp3");
        // Made at 44100 Hz, not the 48000 Hz that MediaFiles.audio uses.
        MediaFiles.run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ar", "44100", tone.getPath());
        speed = open(MusicSpeedActivity.class, "Model", MediaFiles.register(tone, 3000, 3));
        ((SeekBar) speed.findViewById(R.id.sbTone)).setProgress(12);
        speed.findViewById(R.id.tvSave).performClick();
        awaitSaved(speed);
        // Measured from zero crossings: 880 Hz is 440 Hz raised an octave, allowed off by 20 Hz.
        assertEquals(880, MediaFiles.frequency(MediaFiles.newest(saveDir).getPath()), 20);
    }

    @Test
    public void mergeJoinsTheTrimmedFilesAndDeletesTheCuts() throws Exception {
        // Inputs of 2 s and 3 s.
        MusicMergeActivity merge = openList(MusicMergeActivity.class, MediaFiles.audio(dir, "m1.mp3", 2), MediaFiles.audio(dir, "m2.mp3", 3));
        // Trimming the first row to 0 to 1500 ms makes the joined length 1.5 + 3 = 4.5 s.
        cropRow(merge, 0, 0, 1500);
        merge.findViewById(R.id.button_confirm).performClick();
        awaitFirstSave();
        assertEquals(4.5, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.2);
        // The trimmed cut is written as temp0.mp3 in the cache folder and must be gone once the
        // merge is saved.
        assertFalse(new File(App.getInstance().getCachePath(), "temp0.mp3").exists());
    }

    @Test
    public void mixTakesTheLongestInput() throws Exception {
        // Inputs of 2 s and 3 s.
        MusicMixActivity mix = openList(MusicMixActivity.class, MediaFiles.audio(dir, "x1.mp3", 2), MediaFiles.audio(dir, "x2.mp3", 3));
        // The second row trimmed to 2.5 s is longer than the 2 s first row, so the mix lasts 2.5
        // s.
        cropRow(mix, 1, 0, 2500);
        mix.findViewById(R.id.tvSave).performClick();
        awaitFirstSave();
        assertEquals(2.5, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.2);
    }

    @Test
    public void adjustAppliesTheChosenSampleRateAndBitRate() throws Exception {
        MusicAdjustActivity adjust = open(MusicAdjustActivity.class, "Model", MediaFiles.audio(dir, "j.mp3", 3));
        // Range 500 to 3000 ms, so the saved file is 2.5 s.
        adjust.onUpdateTime(500, 3000);
        // Each pair is a button id and a list position; per the checks below, position 6 on the
        // sample rate sheet gives 12000 and position 1 on the bit rate sheet gives 32000.
        for (int[] choice : new int[][]{{R.id.qtv_ar, 6}, {R.id.qtv_ab, 1}}) {
            adjust.findViewById(choice[0]).performClick();
            // The dialog that the click just opened.
            android.app.Dialog sheet = ShadowDialog.getLatestDialog();
            RecyclerView list = sheet.findViewById(R.id.recycler_adjust);
            ((app.adapter.TextAdapter) list.getAdapter()).setSelectedPosition(choice[1]);
            sheet.findViewById(R.id.qib_sure).performClick();
        }
        adjust.findViewById(R.id.qib_save).performClick();
        awaitSaved(adjust);
        assertEquals(2.5, MediaFiles.seconds(MediaFiles.newest(saveDir).getPath()), 0.2);
        assertEquals("12000", MediaFiles.probe(MediaFiles.newest(saveDir).getPath(), "sample_rate"));
        assertEquals("32000", MediaFiles.probe(MediaFiles.newest(saveDir).getPath(), "bit_rate"));
    }

    @Test
    public void extractWritesTheVideosSoundInTheChosenFormatAtItsLevel() throws Exception {
        MediaModel video = MediaFiles.video(dir, "v.mp4", 3);
        MusicAudioActivity extract = open(MusicAudioActivity.class, "Model", video);
        // Format position 1 gives a .wav file holding 16-bit little-endian PCM, as the checks
        // below show.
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

        // Four bytes that are no audio, registered below as a 3 s file so the screen's player
        // accepts it.
        File broken = new File(dir, "broken.mp3");
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3, 4});
        MusicCropActivity crop = open(MusicCropActivity.class, "Model", MediaFiles.register(broken, 3000, 3));
        // With no range set, confirm runs ffmpeg on the whole unreadable file, which fails.
        crop.findViewById(R.id.tvConfirm).performClick();
        Screens.settle(3000);
        // A failure shows the error dialog and leaves the screen open, unlike a save.
        assertTrue(Screens.dialogShown("音频有误或已被处理过！"));
        assertFalse(crop.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPausedPlayerKeepsItsPlaceAndClosingReleasesPlayerAndTimer() throws Exception {
        // Each row pairs a screen with its play button id; 0 marks a screen checked only for
        // release on close.
        Object[][] tools = {{MusicCropActivity.class, R.id.playButton}, {MusicSpeedActivity.class, R.id.qibPlay},
                {MusicAdjustActivity.class, R.id.qib_play}, {MusicTransformActivity.class, R.id.qib_play},
                {MusicTextActivity.class, R.id.qibPlay}, {FadeActivity.class, R.id.btnPlay},
                {VoiceActivity.class, R.id.musicPlayBtn}, {MusicAudioActivity.class, R.id.qibPlay},
                {VolumeActivity.class, 0}, {ToTextActivity.class, 0}};
        // Installs the create listener and the media info provider again for this test, so the
        // players made below land in players.
        MediaFiles.hook();
        for (Object[] tool : tools) {
            Class<Activity> type = (Class<Activity>) tool[0];
            // The list size before the screen opens is the position of the player that screen
            // creates.
            int first = MediaFiles.players.size();
            org.robolectric.android.controller.ActivityController<Activity> controller = org.robolectric.Robolectric.buildActivity(type,
                    new Intent(RuntimeEnvironment.getApplication(), type).putExtra(tool[0] == VolumeActivity.class ? "mediaModel" : "Model",
                            tool[0] == MusicAudioActivity.class ? MediaFiles.video(dir, "p.mp4", 5) : MediaFiles.audio(dir, "p.mp3", 5))).setup();
            Activity screen = controller.get();
            MediaFiles.prepareAll();
            MediaPlayer player = MediaFiles.players.get(first);
            if ((int) tool[1] != 0) {
                // Play, move the main looper's clock on by 1.5 s, then tap again to pause at about
                // 1500 ms.
                screen.findViewById((int) tool[1]).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                screen.findViewById((int) tool[1]).performClick();
                Screens.settle(300);
                // Paused, and after the screen goes to the background and back, playback stays put.
                controller.pause().resume();
                Screens.settle(300);
                // The position must still be 1500 ms, within 100 ms.
                assertEquals(type.getSimpleName() + " keeps the paused place", 1500, player.getCurrentPosition(), 100);
            }
            // Full teardown; END on the shadow means release() was called on the player.
            controller.pause().stop().destroy();
            assertEquals(type.getSimpleName(), ShadowMediaPlayer.State.END, shadowOf(player).getState());
            // Reflection finds every ExecutorService field the screen declares, and each one that
            // was set must be shut down.
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (ExecutorService.class.isAssignableFrom(field.getType()) && field.get(screen) != null) {
                    assertTrue(type.getSimpleName() + " stops its timer", ((ExecutorService) field.get(screen)).isShutdown());
                }
            }
        }
        // Merge and mix make one player per row, so every player made after first must reach END
        // once all screens close.
        for (Class<? extends Activity> rows : Arrays.asList(MusicMergeActivity.class, MusicMixActivity.class)) {
            int first = MediaFiles.players.size();
            openList(rows, MediaFiles.audio(dir, "r1.mp3", 2), MediaFiles.audio(dir, "r2.mp3", 2));
            Screens.closeAll();
            for (MediaPlayer player : MediaFiles.players.subList(first, MediaFiles.players.size())) {
                assertEquals(rows.getSimpleName(), ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        }
    }
}
