package kitu.king.picture;

import android.app.Application;

import org.litepal.LitePal;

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        l.f.i.r.baseUrl = getString(R.string.api_base_url);
        LitePal.initialize(this);
    }
}
