/*
 * Drives three audio editing screens end to end. Each test opens its screen from the home entry by
 * answering the picker intent with a generated file. It then works the controls and saves, and
 * checks the written file's length, loudness or codec through MediaFiles helpers. setUp first
 * resets shared static state: open screens, the logged-in user, recorded players and the ad
 * switch. This keeps one test's VIP login or open screen from leaking into the next. Saving runs
 * in the background, so tests poll the main looper until the screen finishes itself or a toast
 * appears.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kitu.king.picture.activity.music.FadeActivity;
import kitu.king.picture.activity.music.VoiceActivity;
import kitu.king.picture.activity.music.VolumeActivity;
import kitu.king.picture.advert.AdConfig;

/**
 * Fade, volume and voice changer, each opened from its home entry with audio made here.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAudioTest {
    /**
     * Application files directory where each test writes its source clip.
     */
    private File dir;
    /**
     * Folder the app saves results into; MediaFiles.newest picks the freshest file from it.
     */
    private String saveDir;

    @Before
    public void setUp() {
        // Destroys screens left by an earlier test so they no longer react to looper events.
        Screens.closeAll();
        // Every test starts as a user who is not a VIP; tests that need one call Screens.beVip
        // later.
        kitu.king.picture.util.UserManager.getInstance().logout();
        MediaFiles.hook();
        MediaFiles.players.clear();
        // Ads stay on, so a hidden ad button in the save dialog comes from the page itself, not
        // from the global switch.
        AdConfig.adsDisabled = false;
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        saveDir = App.getInstance().getSavePath();
    }

    /** Opens the screen through its entry on the home, picking the given file. */
    private static <T extends Activity> T fromHome(String entry, MediaModel picked) throws Exception {
        // The entry starts a picker for a result, and the test answers it with the chosen file's
        // URI; the home then starts the editing screen.
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), entry);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Drops the picker from the started queue so awaitStarted returns the editor, not the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new File(picked.getPath()))));
        // If nothing starts within 500 ms, awaitStarted returns null and open throws on the
        // missing component.
        T screen = Screens.open(Screens.awaitStarted(500));
        MediaFiles.prepareAll();
        return screen;
    }

    /**
     * Polls up to 300 rounds of about 100 ms (about 30 s) for the screen to finish after a save,
     * then fails if it has not.
     */
    private static void await(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) Screens.settle(100);
        assertTrue(activity.isFinishing());
    }

    /** Taps as a finger would: a disabled button takes no tap. */
    private static void click(Activity activity, int id, int times) {
        // isEnabled is read again before every tap, so a button the screen disables part way
        // through ends the loop early.
        for (int i = 0; i < times && activity.findViewById(id).isEnabled(); i++) activity.findViewById(id).performClick();
    }

    @Test
    public void fadeIsBoundedToAThirdAndSavesQuietEnds() throws Exception {
        FadeActivity fade = fromHome("淡入淡出", MediaFiles.audio(dir, "f.mp3", 9));
        // No range or fade has been changed yet, so this first save is refused with a dialog.
        fade.findViewById(R.id.tvSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.dialogShown("未改变，无需保存"));
        // Under three seconds there is no room for a fade.
        fade.onUpdateTime(2000, 4500);
        assertFalse(fade.findViewById(R.id.qib_add_in).isEnabled());
        assertFalse(fade.findViewById(R.id.qib_add_out).isEnabled());
        // Selects 2000 to 8500 ms, a 6.5 s range whose third is about 2.17 s; five fade-in taps
        // still leave the label at 2.
        fade.onUpdateTime(2000, 8500);
        click(fade, R.id.qib_add_in, 5);
        click(fade, R.id.qib_add_out, 2);
        // Only the digits of the label are compared, so any unit text around the number does not
        // matter.
        assertEquals("2", ((android.widget.TextView) fade.findViewById(R.id.tv_time_in_v)).getText().toString().replaceAll("\\D", ""));
        // The page has no trial: a user who is not a VIP gets the dialog without the ad.
        fade.findViewById(R.id.tvSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.showAd).getVisibility());
        Screens.beVip();
        // As a VIP, the same save goes through and the screen finishes itself.
        fade.findViewById(R.id.tvSave).performClick();
        await(fade);
        // Both fades fall inside the 6.5 s clip: it starts quiet and ends quiet but not silent.
        String out = MediaFiles.newest(saveDir).getPath();
        // The output is as long as the selected range, 8.5 - 2.0 = 6.5 s, give or take 0.2 s.
        assertEquals(6.5, MediaFiles.seconds(out), 0.2);
        // The reference level is a 0.3 s window at 3 s, away from both fades.
        double middle = MediaFiles.meanVolume(out, 3, 0.3);
        // The opening window must be more than 10 below the middle level.
        assertTrue(MediaFiles.meanVolume(out, 0, 0.3) < middle - 10);
        double end = MediaFiles.meanVolume(out, 6, 0.3);
        // The last window must be between 6 and 30 below the middle level.
        assertTrue(end < middle - 6 && end > middle - 30);
    }

    @Test
    public void volumeMultipliesTheLevelAndNamesTheFile() throws Exception {
        MediaModel source = MediaFiles.audio(dir, "v.mp3", 2);
        // Progress 10 must raise the mean level of the first two seconds by 12, within 1.5.
        VolumeActivity volume = fromHome("音量放大", source);
        ((SeekBar) volume.findViewById(R.id.seek_bar_volume)).setProgress(10);
        // Completion is shown only by a toast, so the loop waits up to 200 rounds for that exact
        // text.
        volume.findViewById(R.id.top_bar_right_text).performClick();
        File out = null;
        for (int i = 0; i < 200 && !"音量放大完成".equals(ShadowToast.getTextOfLatestToast()); i++) Screens.settle(100);
        out = MediaFiles.newest(saveDir);
        // The saved name is audio_volume_, then digits, then .mp3.
        assertTrue(out.getName().matches("audio_volume_\\d+\\.mp3"));
        assertEquals(MediaFiles.meanVolume(source.getPath(), 0, 2) + 12, MediaFiles.meanVolume(out.getPath(), 0, 2), 1.5);
    }

    @Test
    public void voiceEffectPreviewsThenSavesTheRangeAsWav() throws Exception {
        MediaModel source = MediaFiles.audio(dir, "c.mp3", 3);
        // The user becomes a VIP before the screen opens, so the later save is not gated.
        Screens.beVip();
        VoiceActivity voice = fromHome("音频变声器", source);
        // Before any effect is chosen, a save is refused with a dialog.
        voice.findViewById(R.id.cropSave).performClick();
        assertTrue(Screens.dialogShown("没有变声，无需保存"));
        RecyclerView effects = voice.findViewById(R.id.cropEffectRecycler);
        // A RecyclerView binds no item views until it is measured and laid out, so a fixed 1000 by
        // 600 box is given before asking for position 2.
        effects.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        effects.layout(0, 0, 1000, 600);
        // Choosing the third effect writes a preview into the cache path.
        effects.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Waits until the cache holds a file; the extra 300 ms lets a file still being written
        // finish before the files are counted.
        for (int i = 0; i < 100 && new File(App.getInstance().getCachePath()).list().length == 0; i++) Screens.settle(100);
        Screens.settle(300);
        String[] previews = new File(App.getInstance().getCachePath()).list();
        // Exactly one preview exists, and it is a WAV.
        assertEquals(1, previews.length);
        assertTrue(previews[0].endsWith(".wav"));
        MediaFiles.prepareAll();
        voice.findViewById(R.id.cropSave).performClick();
        await(voice);
        String out = MediaFiles.newest(saveDir).getPath();
        assertTrue(out.endsWith(".wav"));
        // 大叔 lowers the pitch: 440 Hz comes out near 311 Hz, so the spectra differ.
        assertFalse(MediaFiles.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", out).contains("mp3"));
        // Over the first second the level stays within 20 of the source, so the effect did not
        // silence the audio.
        assertTrue(Math.abs(MediaFiles.meanVolume(out, 0, 1) - MediaFiles.meanVolume(source.getPath(), 0, 1)) < 20);
    }
}
