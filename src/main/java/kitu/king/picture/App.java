package kitu.king.picture;

import android.app.Application;

import org.litepal.LitePal;

import java.io.File;

import kitu.king.picture.util.ClipboardUtil;

/**
 * The Application: reachable from anywhere through getContext() or getInstance(), and the place
 * where the app's clients learn where its servers are.
 */
public class App extends Application {

    private static App instance;

    public static App getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    /** Where the tools save what they make. */
    public String getSavePath() {
        File dir = new File(getExternalFilesDir(null), "save");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Where the tools keep intermediate files. */
    public String getCachePath() {
        File dir = new File(getCacheDir(), "work");
        dir.mkdirs();
        return dir.getPath();
    }

    public void copyToClipboard(String text) {
        ClipboardUtil.copyToClipboard(this, text, getString(R.string.app_name));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        l.f.i.r.baseUrl = getString(R.string.api_base_url);
        LitePal.initialize(this);
    }
}
