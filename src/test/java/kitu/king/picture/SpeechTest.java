/*
 * Tests the speech-to-text screens and the upload client against a local backend started once for
 * the class. Audio is spoken by espeak-ng, converted by ffmpeg, and the expected transcript comes
 * from running pocketsphinx on the same file. So assertions compare the screen's text with what
 * that recognizer reports, not with the spoken sentence. setUp closes earlier screens, resets
 * players and ads, and clears the banner code id, which the usage-limit test uses as the limit.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.quexin.pickmedialib.MediaModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import backend.BackendServer;
import kitu.king.picture.activity.music.MusicTextActivity;
import kitu.king.picture.activity.music.ToTextActivity;
import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.entity.ToTextRecordModel;
import kitu.king.picture.oss.OssManager;
import kitu.king.picture.oss.UploadCallback;

/**
 * Speech to text, both ways, on an English sentence spoken by espeak-ng and heard by pocketsphinx;
 * and the object store upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private File dir;

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend serves all tests; the upload-failure test stops it and starts it again in
        // its finally block.
        BackendServer.start();
    }

    @Before
    public void setUp() {
        Screens.closeAll();
        MediaFiles.hook();
        MediaFiles.players.clear();
        AdConfig.adsDisabled = false;
        // With an empty banner code id the usage limit falls back to a default that 20 uses
        // already reach.
        AdConfig.setBannerCodeId("");
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private MediaModel sentence(String name) throws Exception {
        File wav = new File(dir, name + ".wav");
        MediaFiles.run("espeak-ng", "-w", wav.getPath(), "the weather is nice today");
        File mp3 = new File(dir, name + ".mp3");
        MediaFiles.run("ffmpeg", "-y", "-i", wav.getPath(), mp3.getPath());
        // The length is passed in milliseconds: a 2.4 s clip gives (int) 2400.
        return MediaFiles.register(mp3, (int) (MediaFiles.seconds(mp3.getPath()) * 1000), 3);
    }

    /** What pocketsphinx hears in the file, as the recognizer hands it over. */
    private String heard(String path) throws Exception {
        File wav = new File(dir, "heard.wav");
        // Resamples to 16 kHz mono, the format the recognizer is run on here.
        MediaFiles.run("ffmpeg", "-y", "-i", path, "-ar", "16000", "-ac", "1", wav.getPath());
        // Line breaks become spaces and the ends are trimmed, so output spread over several lines
        // compares as one string.
        return MediaFiles.run("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null").replace('\n', ' ').trim();
    }

    private static <T extends Activity> T open(Class<T> type, MediaModel model) throws Exception {
        // The screens read the media from the Model extra.
        T activity = Screens.open(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Model", model));
        MediaFiles.prepareAll();
        return activity;
    }

    private static String awaitText(Activity activity, int id) throws InterruptedException {
        EditText text = activity.findViewById(id);
        // Waits up to 300 rounds of about 100 ms for the field to fill; on timeout it returns
        // whatever is there, possibly empty.
        for (int i = 0; i < 300 && text.getText().length() == 0; i++) Screens.settle(100);
        return text.getText().toString();
    }

    @Test
    public void toTextShowsWhatWasHeardAndThenTheStoredText() throws Exception {
        MediaModel speech = sentence("t");
        String expected = heard(speech.getPath());
        // An empty expectation would make the comparison say nothing, so it must hold text.
        assertFalse(expected.isEmpty());
        ToTextActivity page = open(ToTextActivity.class, speech);
        assertEquals(expected, awaitText(page, R.id.ed_to_text));
        ToTextRecordModel record = LitePal.where("path=?", speech.getPath()).findFirst(ToTextRecordModel.class);
        // Status 2 marks a success; the unreadable file below ends in status 3.
        assertEquals(2, record.getStatus());

        // A file heard before shows its stored text at once.
        ToTextActivity again = open(ToTextActivity.class, speech);
        // Read without waiting: the stored text is there as soon as the screen opens.
        assertEquals(expected, ((EditText) again.findViewById(R.id.ed_to_text)).getText().toString());
    }

    @Test
    public void toTextStopsAtTheUsageLimitAndReportsAnUnreadableFile() throws Exception {
        // 20 earlier uses with no banner code id is already over the limit: a busy toast, and no
        // record is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putInt("times", 20).commit();
        ToTextActivity limited = open(ToTextActivity.class, sentence("l"));
        Screens.settle(500);
        assertEquals("网络繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LitePal.where("id > ?", "0").find(ToTextRecordModel.class).size());
        // With a banner code id, that number is the limit.
        AdConfig.setBannerCodeId("30");
        // Toasts are reset, so a null latest toast proves that none was shown.
        ShadowToast.reset();
        open(ToTextActivity.class, sentence("k"));
        // 20 uses is under a limit of 30.
        assertNull(ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putInt("times", 30).commit();
        open(ToTextActivity.class, sentence("j"));
        // At 30 uses the limit of 30 is reached.
        assertEquals("网络繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());
        AdConfig.setBannerCodeId("");

        // Clears the usage count so the failure that follows comes from the file, not from the
        // limit.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().clear().commit();
        File broken = new File(dir, "broken.mp3");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        open(ToTextActivity.class, MediaFiles.register(broken, 2000, 3));
        for (int i = 0; i < 100 && !Screens.dialogShown("转文字失败"); i++) Screens.settle(100);
        assertTrue(Screens.dialogShown("转文字失败"));
        // The failed file's record is stored with status 3.
        assertEquals(3, LitePal.where("path=?", broken.getPath()).findFirst(ToTextRecordModel.class).getStatus());
    }

    @Test
    public void musicTextCropsSendsInlineAndShowsTheText() throws Exception {
        MediaModel speech = sentence("m");
        Screens.beVip();
        MusicTextActivity page = open(MusicTextActivity.class, speech);
        page.findViewById(R.id.tvSave).performClick();
        String text = awaitText(page, R.id.et_content);
        assertFalse(text.isEmpty());
        // The crop was sent inline, and no file is left in the cache.
        assertEquals(0, new File(App.getInstance().getCachePath()).list().length);
        // A copy is reported as done, not as an error.
        page.findViewById(R.id.tvCopy).performClick();
        assertEquals(R.drawable.qmui_icon_notify_info, Screens.tipIcon());
    }

    @Test
    public void musicTextReportsAFailedUploadAndDeletesTheCrop() throws Exception {
        // Over 5 MiB once cropped, so the crop goes to the object store, which does not answer.
        MediaModel big = MediaFiles.audio(dir, "big.mp3", 700);
        // Stops the backend's HTTP server through its private static field and sets the field to
        // null, so the upload gets no answer.
        java.lang.reflect.Field server = BackendServer.class.getDeclaredField("server");
        server.setAccessible(true);
        ((com.sun.net.httpserver.HttpServer) server.get(null)).stop(0);
        server.set(null, null);
        try {
            Screens.beVip();
            MusicTextActivity page = open(MusicTextActivity.class, big);
            page.findViewById(R.id.tvSave).performClick();
            // Waits up to 600 rounds, about a minute, for the failure dialog.
            for (int i = 0; i < 600 && !Screens.dialogShown("文件上传失败了！"); i++) Screens.settle(100);
            Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
            // After the dialog is confirmed, the cropped file is gone from the cache.
            assertEquals(0, new File(App.getInstance().getCachePath()).list().length);
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void objectStoreKeepsTheUploadAtItsPresignedUrlAndReportsFailures() throws Exception {
        File audio = new File(dir, "up.bin");
        Files.write(audio.toPath(), "object bytes".getBytes());
        // Arrays let the anonymous callbacks report back; failed[0] belongs to the real file and
        // failed[1] to the missing one.
        String[] url = new String[1];
        boolean[] failed = new boolean[2];
        OssManager.getInstance().uploadFile(audio.getPath(), new UploadCallback() {
            @Override
            public void onSuccess(String presigned) {
                url[0] = presigned;
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        // A path with no file behind it must end in onFailure.
        OssManager.getInstance().uploadFile(new File(dir, "missing.bin").getPath(), new UploadCallback() {
            @Override
            public void onSuccess(String presigned) {
            }

            @Override
            public void onFailure() {
                failed[1] = true;
            }
        });
        // The callbacks land on the main thread.
        for (int i = 0; i < 300 && (url[0] == null || !failed[1]); i++) Screens.settle(100);
        assertFalse(failed[0]);
        assertTrue(failed[1]);
        // The presigned URL points at the local backend's bucket, under audio/.
        assertTrue(url[0].startsWith("http://127.0.0.1:18790/example-bucket/audio/"));
        // Fetching that URL returns the uploaded bytes, so the object was really stored.
        try (InputStream in = new URL(url[0]).openStream()) {
            assertEquals("object bytes", new String(in.readAllBytes()));
        }
    }
}

