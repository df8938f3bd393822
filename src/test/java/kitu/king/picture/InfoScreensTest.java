/*
 * Opens the about, policy, ICP, personalized-ad, feedback, real-name and article screens under
 * Robolectric, then checks what they show, which screen they start, the toasts they raise, what
 * their web views load and the flags they store. A local backend is started once for the class,
 * before any test. Picks from the home screen are simulated by answering the picker intent the
 * home screen started with a result. Clicks go through click(), which also runs the main looper so
 * the next click on the same view is accepted. Web page callbacks are called by hand, since
 * Robolectric loads no page itself.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import kitu.king.picture.activity.AboutActivity;
import kitu.king.picture.activity.AdviceActivity;
import kitu.king.picture.activity.DetailActivity;
import kitu.king.picture.activity.FeedbackActivity;
import kitu.king.picture.activity.IcpActivity;
import kitu.king.picture.activity.PrivacyActivity;
import kitu.king.picture.activity.SetPersonalizedActivity;
import kitu.king.picture.activity.music.Authentication;
import kitu.king.picture.activity.music.CheckIdCardActivity;
import kitu.king.picture.advert.AdSdkHelper;

/**
 * About, the policy pages, ICP, settings, the two feedback forms, real name and the article page.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test in the class.
        BackendServer.start();
    }

    /** Clicks, then runs the main looper, which re-arms ButterKnife's debounced clicks. */
    private static void click(android.view.View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String started() throws InterruptedException {
        // The class name of the next screen that was started.
        return Screens.awaitStarted(500).getComponent().getClassName();
    }

    @Test
    public void aboutShowsVersionAndOpensPoliciesAndIcp() throws Exception {
        AboutActivity about = Screens.open(AboutActivity.class);
        assertEquals("V2.2", ((TextView) about.findViewById(R.id.version)).getText().toString());
        click(about.findViewById(R.id.qib_user));
        // The user agreement tap passes type 1 and the privacy tap type 0; privacyPage maps the
        // same numbers to their pages.
        assertEquals(1, Screens.awaitStarted(500).getIntExtra("type", -1));
        click(about.findViewById(R.id.qib_private));
        assertEquals(0, Screens.awaitStarted(500).getIntExtra("type", -1));
        click(about.findViewById(R.id.tv_icp));
        assertEquals(IcpActivity.class.getName(), started());
        // Both the icp label and tv start the ICP screen.
        click(about.findViewById(R.id.tv));
        assertEquals(IcpActivity.class.getName(), started());
    }

    private static ShadowWebView privacyPage(int type) throws Exception {
        // Settles for the load to happen, then returns the web view's shadow to read what was
        // loaded.
        PrivacyActivity page = Screens.open(new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("type", type));
        Screens.settle(1000);
        return shadowOf((WebView) page.findViewById(R.id.webView));
    }

    @Test
    public void privacyPagesLoadFromThePolicyServerOrTheAssets() throws Exception {
        ShadowWebView policy = privacyPage(0);
        // Type 0 loads the privacy page from the policy server at this local address.
        assertEquals("http://127.0.0.1:18790/m/privacy.html", policy.getLastLoadedUrl());
        // Fired by hand; after it the screen injects textModify with the app's name.
        policy.getWebViewClient().onPageFinished(null, policy.getLastLoadedUrl());
        assertEquals("textModify('" + RuntimeEnvironment.getApplication().getString(R.string.app_name) + "')", policy.getLastEvaluatedJavascript());
        assertEquals("file:///android_asset/user_agreement.html", privacyPage(1).getLastLoadedUrl());
        ShadowWebView vip = privacyPage(2);
        assertEquals("file:///android_asset/vip.html", vip.getLastLoadedUrl());
        vip.getWebViewClient().onPageFinished(null, vip.getLastLoadedUrl());
        // The VIP page gets its content through setVipContent after it finishes.
        assertTrue(vip.getLastEvaluatedJavascript().startsWith("setVipContent("));

        // No policy server: the page from the assets.
        l.f.i.r.baseUrl = "http://127.0.0.1:9/";
        // With the base URL changed, type 0 loads the privacy page from the assets instead.
        assertEquals("file:///android_asset/privacy_policy.html", privacyPage(0).getLastLoadedUrl());
    }

    @Test
    public void icpBackStepsThroughHistoryThenCloses() throws Exception {
        IcpActivity icp = Screens.open(IcpActivity.class);
        WebView web = icp.findViewById(R.id.webView);
        // The ICP screen loads this fixed address with JavaScript turned on.
        assertEquals("https://beian.miit.gov.cn/#/home", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The shadow's flag decides what the screen sees: with history, back calls goBack once and
        // stays open; without, back finishes the screen.
        shadowOf(web).setCanGoBack(true);
        icp.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(icp.isFinishing());
        shadowOf(web).setCanGoBack(false);
        icp.onBackPressed();
        assertTrue(icp.isFinishing());
    }

    @Test
    public void personalizedSwitchFlipsTheStoredFlag() throws Exception {
        SetPersonalizedActivity settings = Screens.open(SetPersonalizedActivity.class);
        // The flag starts enabled, and each tap flips it.
        assertTrue(AdSdkHelper.isAdEnabled());
        click(settings.findViewById(R.id.qib_personalized_ad));
        assertFalse(AdSdkHelper.isAdEnabled());
        click(settings.findViewById(R.id.qib_personalized_ad));
        assertTrue(AdSdkHelper.isAdEnabled());
    }

    @Test
    public void adviceNeedsOneFilledField() throws Exception {
        AdviceActivity advice = Screens.open(AdviceActivity.class);
        ((EditText) advice.findViewById(R.id.etContent)).setText("   ");
        click(advice.findViewById(R.id.btnSubmit));
        assertEquals("未输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(advice.isFinishing());
        ((EditText) advice.findViewById(R.id.etContent2)).setText("qq 123");
        click(advice.findViewById(R.id.btnSubmit));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(advice.isFinishing());
    }

    @Test
    public void feedbackChecksProblemThenPhone() throws Exception {
        FeedbackActivity feedback = Screens.open(FeedbackActivity.class);
        // Each case is problem, phone, expected toast. The order shows the checks: an empty
        // problem fails even with a good phone, then a blank phone, then 10 digits, then 11 digits
        // starting 12.
        String[][] cases = {{"", "13912345678", "反馈的内容不能为空"}, {"卡顿", " ", "手机号码不能为空"},
                {"卡顿", "1391234567", "联系的手机号码不正确"}, {"卡顿", "12912345678", "联系的手机号码不正确"}};
        for (String[] c : cases) {
            ((EditText) feedback.findViewById(R.id.et_problem)).setText(c[0]);
            ((EditText) feedback.findViewById(R.id.et_tel)).setText(c[1]);
            click(feedback.findViewById(R.id.btn_commit));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et_tel)).setText("13912345678");
        click(feedback.findViewById(R.id.btn_commit));
        assertEquals("问题提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void realNameAcceptsOnlyValidNamesAndIdsThenStoresThem() throws Exception {
        // Opened with type 1.
        Authentication auth = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Authentication.class).putExtra("type", 1));
        EditText name = auth.findViewById(R.id.et_name);
        EditText id = auth.findViewById(R.id.et_id);
        TextView sure = auth.findViewById(R.id.qtv_sure);
        name.setText("张三");
        // An old 15-digit number has no check code: any 15 digits pass.
        String[][] ids = {{"11010519491231002X", "true"}, {"110105194912310021", "false"}, {"110105491231003", "true"},
                {"110105491231004", "true"}, {"11010549123100X", "false"}, {"1101051949123100", "false"}};
        for (String[] c : ids) {
            id.setText(c[0]);
            // The confirm button's selected state follows validity as the text changes, with no
            // tap.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), sure.isSelected());
        }
        // A one-character name and a Latin name both clear it.
        name.setText("张");
        assertFalse(sure.isSelected());
        name.setText("Zhang San");
        assertFalse(sure.isSelected());

        name.setText("李四");
        id.setText("11010519491231002X");
        click(sure);
        Screens.settle(200);
        // Still open shortly after the tap; the success toast and close only come once the main
        // looper's clock moves on by 11 s.
        assertFalse(auth.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(auth.isFinishing());
        // The check screen shows the name and id the real-name screen stored.
        CheckIdCardActivity check = Screens.open(Screens.awaitStarted(500));
        assertEquals("姓名：李四", ((TextView) check.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("身份证号码：11010519491231002X", ((TextView) check.findViewById(R.id.tv_id)).getText().toString());
    }

    @Test
    public void videoPickedFromTheHomePlaysAndBackLeavesFullScreenFirst() throws Exception {
        // Installs the media listeners so the video view's player is recorded and can be prepared.
        MediaFiles.hook();
        com.quexin.pickmedialib.MediaModel video = MediaFiles.video(RuntimeEnvironment.getApplication().getFilesDir(), "play.mp4", 2);
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), "视频播放");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        // Clears the picker from the started list so the next started screen read is the player.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video.getPath()))));
        kitu.king.picture.activity.SimplePlayer player = Screens.open(Screens.awaitStarted(500));
        MediaFiles.prepareAll();
        com.xiao.nicevideoplayer.NiceVideoPlayer view = player.findViewById(R.id.videoPlayer);
        // Playing once its player is prepared.
        assertTrue(view.isPlaying());
        Screens.clickText(view, "全屏");
        // The first back only leaves full screen; the second closes the player.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertFalse(view.isFullScreen());
        player.onBackPressed();
        assertTrue(player.isFinishing());

        // Opened with no video, the player closes itself at once.
        kitu.king.picture.activity.SimplePlayer empty = Screens.open(kitu.king.picture.activity.SimplePlayer.class);
        assertTrue(empty.isFinishing());
    }

    /** A documents provider that, like the Downloads one, puts an id in the path and the name in a column. */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test sets the name
         * before registering it.
         */
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports text/html.
            return "text/html";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void articlePickedFromTheHomeIsShownCleanedUp() throws Exception {
        File html = new File(RuntimeEnvironment.getApplication().getFilesDir(), "news.html");
        // A paragraph with a style, an image with a width, a link, and a reply-read block.
        Files.writeString(html.toPath(), "<p style='x'>正文<img style='width:10px' src='a.png'><a href='http://x'>链接</a></p><div class='reply-read'>阅读</div>");
        Documents.name = html.getName();
        // Registers the provider under the authority used by the picked uri below.
        org.robolectric.Robolectric.setupContentProvider(Documents.class, "test.documents");
        // The path holds only an id, so the screen has to query the provider for the file name.
        Uri picked = Uri.parse("content://test.documents/document/msf:1000000042");
        // Opening this uri through the resolver reads the HTML file written above.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(html));
        MainActivity main = Screens.open(MainActivity.class);
        Screens.clickText(main.findViewById(R.id.main_entries), "文章阅读");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        DetailActivity detail = Screens.open(Screens.awaitStarted(500));
        // The title is the display name without its extension: news.html becomes news.
        assertEquals("news", ((kitu.king.picture.entity.ArticleModel) Screens.lastIntent.getSerializableExtra("model")).title);
        Screens.settle(1000);
        String shown = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Image widths are rewritten to 100%, links lose their href, the reply-read block is
        // dropped, and the text is kept.
        assertTrue(shown.contains("width=\"100%\""));
        assertFalse(shown.contains("href"));
        assertFalse(shown.contains("reply-read"));
        assertTrue(shown.contains("正文"));
    }
}
