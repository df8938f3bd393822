/*
 * Home screen with three tabs. The tool and mine tabs put a new fragment into main_page, while the
 * more tab removes it and shows main_more, whose buttons are built in code in initViews order.
 * Three pickers finish the entries' flows: a picked video opens SimplePlayer, a picked audio file
 * opens whichever screen the last tapped audio entry stored, and a picked HTML document is copied
 * into the cache and opened in DetailActivity. showPage is the one place that swaps pages, because
 * it alone tracks the fragment to remove.
 */
package kitu.king.picture;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickMediaContract;
import com.quexin.pickmedialib.PickerRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kitu.king.picture.activity.AdviceActivity;
import kitu.king.picture.activity.CloneActivity;
import kitu.king.picture.activity.DetailActivity;
import kitu.king.picture.activity.FeedbackActivity;
import kitu.king.picture.activity.LogActivity;
import kitu.king.picture.activity.MemoEditActivity;
import kitu.king.picture.activity.NewActivity;
import kitu.king.picture.activity.NoteActivity;
import kitu.king.picture.activity.OldActivity;
import kitu.king.picture.activity.SetPersonalizedActivity;
import kitu.king.picture.activity.SimplePlayer;
import kitu.king.picture.activity.TimerActivity;
import kitu.king.picture.activity.music.Authentication;
import kitu.king.picture.activity.music.FadeActivity;
import kitu.king.picture.activity.music.MusicTextActivity;
import kitu.king.picture.activity.music.ToTextActivity;
import kitu.king.picture.activity.music.VoiceActivity;
import kitu.king.picture.activity.music.VolumeActivity;
import kitu.king.picture.base.BaseActivity;
import kitu.king.picture.entity.ArticleModel;
import kitu.king.picture.fragment.ToolFrame;
import kitu.king.picture.transfer.FileUtils;
import kitu.king.picture.loginAndVip.ui.MineFragment;

/**
 * The home: a page area over three tabs. "更多" lists one entry for each screen that no other page
 * opens.
 */
public class MainActivity extends BaseActivity {

    private Fragment currentPage;

    /**
     * The launchers are field initializers, so they are registered while the activity is
     * constructed, as AndroidX requires before it starts; only the first picked video is played.
     */
    private final ActivityResultLauncher<PickerRequest> pickVideo = registerForActivityResult(new PickMediaContract(), result -> {
        if (result.isSuccess()) {
            MediaModel video = result.getData().get(0);
            startActivity(new Intent(this, SimplePlayer.class).putExtra("VIDEO", video.getPath()).putExtra("title", video.getName()));
        }
    });

    /** The audio screen that the next picked audio file opens, and the extra it reads the file from. */
    private Class<?> audioScreen;
    private String audioExtra;

    private final ActivityResultLauncher<PickerRequest> pickAudio = registerForActivityResult(new PickMediaContract(), result -> {
        // audioScreen and audioExtra are read when the result arrives, so they hold whatever the
        // last tapped audio entry set; the picked MediaModel itself goes in as the extra.
        if (result.isSuccess()) startActivity(new Intent(this, audioScreen).putExtra(audioExtra, result.getData().get(0)));
    });

    /**
     * OpenDocument hands back a null Uri on cancel, and openArticle returns early for it.
     */
    private final ActivityResultLauncher<String[]> pickArticle =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::openArticle);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // Each tap builds a fresh fragment, so a tab's page state is not kept across taps, even
        // when tapping the tab already shown.
        findViewById(R.id.tab_tool).setOnClickListener(v -> showPage(new ToolFrame()));
        findViewById(R.id.tab_more).setOnClickListener(v -> showPage(null));
        findViewById(R.id.tab_mine).setOnClickListener(v -> showPage(new MineFragment()));
        addEntry("意见反馈", v -> startActivity(new Intent(this, AdviceActivity.class)));
        addEntry("问题反馈", v -> startActivity(new Intent(this, FeedbackActivity.class)));
        addEntry("设置", v -> startActivity(new Intent(this, SetPersonalizedActivity.class)));
        addEntry("实名认证", v -> startActivity(new Intent(this, Authentication.class).putExtra("type", 1)));
        addEntry("文章阅读", v -> pickArticle.launch(new String[]{"text/html"}));
        addEntry("记事本", v -> startActivity(new Intent(this, NoteActivity.class)));
        // The memo and record screens both get today's date formatted as yyyy-MM-dd.
        addEntry("备忘录", v -> startActivity(new Intent(this, MemoEditActivity.class).putExtra("date", FileUtils.formatNow("yyyy-MM-dd"))));
        addEntry("约会记录", v -> startActivity(new Intent(this, LogActivity.class).putExtra("date", FileUtils.formatNow("yyyy-MM-dd"))));
        addEntry("倒计时", v -> startActivity(new Intent(this, TimerActivity.class)));
        addEntry("视频播放", v -> pickVideo.launch(videoRequest()));
        addEntry("文件互传", v -> startActivity(new Intent(this, CloneActivity.class)));
        addEntry("发送文件", v -> startActivity(new Intent(this, OldActivity.class)));
        addEntry("接收文件", v -> startActivity(new Intent(this, NewActivity.class)));
        // The extra key must match what each screen reads: VolumeActivity takes the model under
        // mediaModel, the other four under Model.
        addAudioEntry("淡入淡出", FadeActivity.class, "Model");
        addAudioEntry("音量放大", VolumeActivity.class, "mediaModel");
        addAudioEntry("音频变声器", VoiceActivity.class, "Model");
        addAudioEntry("音频转文字", ToTextActivity.class, "Model");
        addAudioEntry("提取文字", MusicTextActivity.class, "Model");
        showPage(new ToolFrame());
    }

    /** Shows the given page over the entries, or the entries alone when page is null. */
    private void showPage(Fragment page) {
        // commitNow runs the removal before the add, so main_page never holds two pages and the
        // visibility change lands in the same pass.
        if (currentPage != null) getSupportFragmentManager().beginTransaction().remove(currentPage).commitNow();
        currentPage = page;
        findViewById(R.id.main_more).setVisibility(page == null ? View.VISIBLE : View.GONE);
        if (page != null) getSupportFragmentManager().beginTransaction().add(R.id.main_page, page).commitNow();
    }

    /** Copies the picked HTML file into the cache and shows it as an article titled by its name. */
    private void openArticle(Uri uri) {
        if (uri == null) return;
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        // Anything up to the last slash is cut so the copy lands directly in the cache directory;
        // a name such as docs/a.html becomes a.html.
        name = name.substring(name.lastIndexOf('/') + 1);
        // A later pick with the same name overwrites the earlier copy.
        File file = new File(getCacheDir(), name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // Any failure here, including a null stream from openInputStream, ends with a toast
            // and opens nothing.
            showToast("文件读取失败");
            return;
        }
        // The title drops only the last extension: news.v2.html gives news.v2, and a name without
        // a dot is kept whole.
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        startActivity(new Intent(this, DetailActivity.class).putExtra("model", new ArticleModel(title, file.getPath())));
    }

    private static PickerRequest videoRequest() {
        PickerRequest request = new PickerRequest();
        request.video();
        return request;
    }

    /**
     * Stores the target screen and extra key in the shared fields before launching, since the one
     * pickAudio callback serves all five audio entries.
     */
    private void addAudioEntry(String title, Class<?> screen, String extra) {
        addEntry(title, v -> {
            audioScreen = screen;
            audioExtra = extra;
            PickerRequest request = new PickerRequest();
            request.pickAudio();
            pickAudio.launch(request);
        });
    }

    /**
     * Buttons are appended to main_entries in call order, so the list reads in the order of
     * initViews.
     */
    private void addEntry(String title, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(onClick);
        ((LinearLayout) findViewById(R.id.main_entries)).addView(button);
    }
}
