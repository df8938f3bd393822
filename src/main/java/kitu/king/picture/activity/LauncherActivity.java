/*
 * Startup screen that decides whether ads run, then sends the user to the next screen. initViews
 * picks one of two remote config lookups: fetchPackageConfig when the channel id is "1" or no
 * native code id is set, otherwise fetchAdConfig. Each lookup writes ad flags and intervals into
 * the static fields of AdConfig and AdActivity, then calls showMain. showMain waits 500 ms and
 * runs initAds, which either navigates at once or starts the ad SDK and, when interstitialEnabled
 * is set, loads a splash ad into mSplashContainer. A load failure, render failure or ad close ends
 * in openNextScreen, which sends the first launch to VipCenterActivity and later launches to
 * MainActivity.
 */
package kitu.king.picture.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.observers.DisposableObserver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import kitu.king.picture.MainActivity;
import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.advert.AdSdkHelper;
import kitu.king.picture.advert.AdSizeUtils;
import kitu.king.picture.base.BaseActivity;
import kitu.king.picture.util.HuaweiLoginHelper;
import kitu.king.picture.util.UserManager;
import kitu.king.picture.loginAndVip.model.AdConfigModel;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;

import l.f.i.r;
import l.f.i.t;

/**
 * mSplashContainer is filled by LauncherActivity_ViewBinding and emptied in onDestroy; all ad
 * decisions are read from and written to AdConfig's static state, so they outlive this activity.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * Holds the splash ad view and is made visible only once a splash ad has rendered.
     */
    @BindView(R.id.splash_container)
    @SuppressLint("NonConstantResourceId")
    FrameLayout mSplashContainer;

    /**
     * Shared by both config lookups. It starts at 1, and each failure increments it until it
     * exceeds 2, so a lookup runs at most three times (1 → 2 → 3, then showMain) before the flow
     * goes on without a fresh config.
     */
    private int retryCount = 1;

    /**
     * Shows the VIP screen at most once per install's app_config prefs. The first call stores
     * has_shown_vip=true and starts VipCenterActivity with from_first_launch; every later call
     * goes to MainActivity. Both branches finish this activity, so Back does not return to the
     * splash.
     */
    private void openNextScreen() {
        android.content.SharedPreferences sp = getSharedPreferences("app_config", android.content.Context.MODE_PRIVATE);
        boolean hasShownVip = sp.getBoolean("has_shown_vip", false);

        if (!hasShownVip) {
            // The flag is written before navigating, so the VIP screen is not offered again even
            // if the user leaves it at once.
            sp.edit().putBoolean("has_shown_vip", true).apply();

            Intent intent = new Intent(context, VipCenterActivity.class);
            intent.putExtra("from_first_launch", true);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }

    /**
     * Loads the config keyed by the channel id and turns status, closeAd, vacation and zol into
     * AdConfig and AdActivity settings. showMain runs after any response; on an error the same
     * lookup retries through retryCount.
     */
    private void fetchAdConfig() {
        t params = r.q("api/queryConfigByKey");
        params.u("key", AdConfig.getChannelId());
        params.b(AdConfigModel.class).to(RxLife.c(this)).subscribe(new DisposableObserver<AdConfigModel>() {
            @Override
            public void onNext(AdConfigModel t) {
                if (t.getCode() == 200) {
                    Map<String, String> obj = t.getObj();
                    if (obj != null) {
                        String status = obj.get("status");
                        // Here status "0" disables ads only when the value stored under this app's
                        // channel string equals "2.2", ignoring case. Otherwise status "0" only
                        // forces the slowest interval below.
                        if ("0".equals(status) && "2.2".equalsIgnoreCase(obj.get(getString(R.string.channel)))) {
                            AdConfig.adsDisabled = true;
                        }
                        // closeAd == 1 turns ads off whatever the status; in this branch
                        // adsDisabled is only ever set to true, never cleared.
                        if (t.getCloseAd() == 1) AdConfig.adsDisabled = true;
                        AdConfig.adMode = t.getVacation();
                        // Interval mapping: status "0" forces mode 0 and 120 s. Otherwise mode 0
                        // gives 120000 ms, mode 1 gives 60000 ms and mode 2 gives 30000 ms; any
                        // other mode, such as 3, leaves AD_INTERVAL_MS unchanged.
                        if ("0".equals(status)) {
                            AdActivity.AD_INTERVAL_MS = 120000L;
                            AdConfig.adMode = 0;
                        } else if (AdConfig.adMode == 0) AdActivity.AD_INTERVAL_MS = 120000L;
                        else if (AdConfig.adMode == 1) AdActivity.AD_INTERVAL_MS = 60000L;
                        else if (AdConfig.adMode == 2) AdActivity.AD_INTERVAL_MS = 30000L;
                        // Splash ads are on when zol is empty and the mode is not 3; otherwise
                        // they are on unless isHuawei() is true. Example: zol empty and mode 1
                        // gives true; mode 3 with isHuawei() true gives false.
                        if (TextUtils.isEmpty(obj.get("zol")) && AdConfig.adMode != 3) {
                            AdConfig.interstitialEnabled = true;
                        } else {
                            AdConfig.interstitialEnabled = !AdConfig.isHuawei();
                        }
                    } else {
                        // Without an obj map, closeAd alone decides, and unlike the branch above
                        // it can also clear adsDisabled.
                        AdConfig.adsDisabled = t.getCloseAd() == 1;
                    }
                } else AdConfig.adsDisabled = t.getCloseAd() == 1;
                showMain();
            }

            @Override
            public void onError(Throwable e) {
                // After the third failure, startup goes on with whatever AdConfig already holds.
                if (retryCount > 2) showMain();
                else {
                    retryCount++;
                    fetchAdConfig();
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Initializes analytics with the app's channel string and automatic page collection. It is
     * called from initViews and again from initAds when ads are enabled.
     */
    private void initAnalytics() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Runs after showMain's delay. With ads disabled it navigates at once; otherwise it starts the
     * ad SDK, and the callbacks move to the UI thread through runOnUiThread before navigating.
     */
    private void initAds() {
        if (!AdConfig.adsDisabled) {
            initAnalytics();
            Log.i("广告TAG", "开始初始化");
            AdSdkHelper.initAds(new TTAdSdk.Callback() {
                @Override
                public void fail(int i, String s) {
                    Log.i("广告TAG", "初始化失败");
                    // Marks ads off in AdConfig before leaving, so later reads of adsDisabled
                    // match the failed init.
                    AdConfig.adsDisabled = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openNextScreen();
                        }
                    });
                }

                @Override
                public void success() {
                    Log.i("广告TAG", "初始化成功");
                    // Once started, loadSplashAd leads to openNextScreen through its load-fail,
                    // render-fail and close callbacks.
                    if (AdConfig.interstitialEnabled) loadSplashAd();
                    else runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openNextScreen();
                        }
                    });
                }
            });
        } else openNextScreen();
    }

    /**
     * Requests one splash ad sized to the full screen, in dp for the express view and in pixels
     * for the image. The 3000 passed after the listener is the load timeout in milliseconds. The
     * method returns immediately if the SDK is not initialized.
     */
    private void loadSplashAd() {
        if (!AdSdkHelper.isInitialized()) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int autoScreenWidth = AdSizeUtils.getScreenWidth(this);
        int autoScreenHeight = AdSizeUtils.getScreenHeight(this);
        float width = AdSizeUtils.getScreenWidthDp(this);
        // Height is converted from the same pixel height passed to setImageAcceptedSize, so both
        // sizes describe the same screen area.
        float height = AdSizeUtils.pxToDp(this, autoScreenHeight);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getNativeCodeId())
                .setExpressViewAcceptedSize(width, height)
                .setImageAcceptedSize(autoScreenWidth, autoScreenHeight)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        // Load success does nothing here; the ad is shown only after it renders.
        AdSdkHelper.getAdManager().createAdNative(this).loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d("广告TAG", "开屏广告加载失败--" + csjAdError.getCode() + "--" + csjAdError.getMsg());
                openNextScreen();
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d("广告TAG", "csjAdError-:" + csjAdError.getCode() + "---" + csjAdError.getMsg());
                openNextScreen();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                if (csjSplashAd == null) {
                    return;
                }
                // The container is shown only at this point. Then the ad view is attached and a
                // listener is set so that closing the ad moves on through openNextScreen.
                mSplashContainer.setVisibility(View.VISIBLE);
                csjSplashAd.showSplashView(mSplashContainer);
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {

                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "开屏广告展示成功--");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                        openNextScreen();
                    }
                });
            }
        }, 3000);
    }

//================= package ===================

    private void fetchPackageConfig() {
        // Looks up config keyed by the package name. This supplies the channel id and ad code ids
        // that fetchAdConfig and loadSplashAd rely on.
        t params = r.q("api/queryConfigByKey");
        // Keyed by the package name rather than AdConfig.getChannelId(), because the channel id is
        // one of the values this lookup provides.
        params.u("key", "kitu.king.picture");
        params.b(AdConfigModel.class).to(RxLife.c(this)).subscribe(new DisposableObserver<AdConfigModel>() {
            @Override
            public void onNext(AdConfigModel t) {
                if (t.getCode() == 200) {
                    Map<String, String> obj = t.getObj();
                    if (obj != null) {
                        // Copies five map values into AdConfig: the channel id, the native code id
                        // that loadSplashAd uses, a placeholder, and the full-screen and banner
                        // code ids.
                        AdConfig.setChannelId(obj.get("appName"));
                        AdConfig.setNativeCodeId(obj.get("huawei"));
                        AdConfig.setPlaceholder(obj.get("vivo"));
                        AdConfig.setFullScreenCodeId(obj.get("xiaomi"));
                        AdConfig.setBannerCodeId(obj.get("oppo"));

                        // Uses the same closeAd, interval and zol rules as fetchAdConfig, except
                        // that status "0" here never turns ads off by itself.
                        if (t.getCloseAd() == 1) AdConfig.adsDisabled = true;
                        AdConfig.adMode = t.getVacation();
                        if ("0".equals(obj.get("status"))) {
                            AdActivity.AD_INTERVAL_MS = 120000L;
                            AdConfig.adMode = 0;
                        } else if (AdConfig.adMode == 0) AdActivity.AD_INTERVAL_MS = 120000L;
                        else if (AdConfig.adMode == 1) AdActivity.AD_INTERVAL_MS = 60000L;
                        else if (AdConfig.adMode == 2) AdActivity.AD_INTERVAL_MS = 30000L;
                        if (TextUtils.isEmpty(obj.get("zol")) && AdConfig.adMode != 3) {
                            AdConfig.interstitialEnabled = true;
                        } else {
                            AdConfig.interstitialEnabled = !AdConfig.isHuawei();
                        }
                    } else {
                        AdConfig.adsDisabled = t.getCloseAd() == 1;
                    }
                } else AdConfig.adsDisabled = t.getCloseAd() == 1;
                showMain();
            }

            @Override
            public void onError(Throwable e) {
                // Uses the same retryCount as fetchAdConfig, so the attempts of both lookups count
                // toward one limit.
                if (retryCount > 2) showMain();
                else {
                    retryCount++;
                    fetchPackageConfig();
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Common exit of both lookups. With no native code id, ads are forced off, since loadSplashAd
     * would have no slot id. initAds then runs 500 ms later on a Handler tied to the calling
     * thread's looper.
     */
    private void showMain() {
        Log.i("广告TAG", "showMain--" + AdConfig.adsDisabled);
        if (TextUtils.isEmpty(AdConfig.getNativeCodeId())) AdConfig.adsDisabled = true;
        new Handler().postDelayed(this::initAds, 500L);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // Checked before any config or ad work, so a task that is only brought forward does not
        // rerun startup or reset the ad timers.
        if ((getIntent().getFlags() & android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 如果是从后台唤醒的，直接 finish 掉自己
            finish();
            return;
        }

        initAnalytics();

        // Clears the full-screen and banner ad timestamps on each real start, so interval checks
        // begin from zero.
        AdActivity.lastFullScreenAdTime = 0L;
        AdActivity.lastBannerAdTime = 0L;
        if (HuaweiLoginHelper.enabled) HuaweiLoginHelper.fetchCustomerQq();
        UserManager.getInstance().loadUser();
        // Channel "1" or an empty native code id means the ad ids are not known yet, so the
        // package-keyed lookup supplies them; otherwise the channel-keyed lookup is used.
        if ("1".equals(AdConfig.getChannelId()) || TextUtils.isEmpty(AdConfig.getNativeCodeId()))
            fetchPackageConfig();
        else fetchAdConfig();
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the exit animation on every finish, so the hand-off to the next screen has no
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Detaches any splash ad view before the activity is destroyed.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
