/*
 * Base for pages that gate an action behind a free trial, a membership check or an interstitial
 * ad, and that may show a throttled banner. Subclasses call checkAdAccess or showFullScreenAd and
 * put the follow-up in onAdPassed. onAdPassed runs either at once or later, when an AdCloseEvent
 * arrives through EventBus. The waiting page is recorded by class name in the static
 * pendingAdClass, shared with AdFragment. The throttle timestamps are static too, so they apply
 * across every page rather than per instance.
 */
package kitu.king.picture.advert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import kitu.king.picture.base.BaseActivity;
import app.util.PrefsHelper;
import kitu.king.picture.util.UserManager;
import kitu.king.picture.loginAndVip.ui.LoginIndexActivity;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 广告页基类，封装广告显示和权限校验逻辑。
 */
public abstract class AdActivity extends BaseActivity {

    /**
     * 广告最短间隔(ms)，间隔内连续进入只显示一次。
     */
    public static long AD_INTERVAL_MS = 2 * 60 * 1000L;
    public static long lastFullScreenAdTime = 0;
    public static long lastBannerAdTime = 0;

    /**
     * Full class name of the page waiting for the ad to close; adClose clears it and proceeds only
     * in the matching class, so other subscribed pages ignore the event.
     */
    public static String pendingAdClass;

    private PrefsHelper trialStore;
    private View adView = null;

    /**
     * Key for the trial counter, made of the simple class name and the view's resource entry name,
     * e.g. page class EditPage with entry btn_go gives EditPage_btn_go. It falls back to the
     * numeric id when the id has no entry name, and returns null without an adView, which skips
     * the trial branch.
     */
    private String getAdKey() {
        if (adView == null) return null;
        try {
            String viewId = getResources().getResourceEntryName(adView.getId());
            return getClass().getSimpleName() + "_" + viewId;
        } catch (Exception e) {
            // If resource name is not available, fallback to just the id
            return getClass().getSimpleName() + "_id_" + adView.getId();
        }
    }

    /**
     * Three free passes per key: counts 0, 1 and 2 pass, and the fourth call finds 3. With no
     * store yet, no trial is given.
     */
    private boolean isTrialAvailable(String adViewId) {
        if (trialStore == null) return false;
        int usedCount = trialStore.getInt2(adViewId, 0);
        return usedCount < 3;
    }

    private void incrementTrialCount(String adViewId) {
        if (trialStore == null) return;
        int usedCount = trialStore.getInt2(adViewId, 0);
        trialStore.putInt2(adViewId, usedCount + 1);
    }

    private void showTrialEndedToast() {
        Toast.makeText(this, "免费试用已结束，开通会员可继续使用", Toast.LENGTH_SHORT).show();
    }

    protected void showBannerAd(ViewGroup adContainer) {
        if (AdConfig.adsDisabled || (AdConfig.isHuawei() && AdConfig.adMode == 5)) return;
        // The timestamp is set before the banner loads, so even a failed load blocks banners on
        // every page for AD_INTERVAL_MS. For example, a banner at 0 s and another page at 90 s
        // gives 90000 < 120000, and the second one is skipped.
        if (System.currentTimeMillis() - lastBannerAdTime < AD_INTERVAL_MS) return;
        lastBannerAdTime = System.currentTimeMillis();
        AdManager adManager = AdManager.getInstance();
        adManager.setActivity(this);
        adManager.showBannerAd(adContainer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets adClose receive AdCloseEvent; trialStore stays null until the next
        // line, and the trial helpers treat null as no trial.
        registerEventBus();
        trialStore = new PrefsHelper(this, "huawei_trial_activity");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent adCloseEvent) {
        if (getClass().getName().equals(pendingAdClass)) {
            pendingAdClass = null;
            onAdPassed();
        }
    }

    /**
     * 权限检查：
     * 华为：先检查是否还有试用次数（每个 view 3 次免费试用）。
     *       有试用次数时设置 adView=null，跳过广告直接进入；试用用完后提示并走后续流程。
     * 关闭广告时：未登录 → 跳转登录；会员 → 直接进入；非会员 → 会员中心
     * 否则走插屏广告流程
     */
    protected void checkAdAccess() {
        String adViewId = getAdKey();

        // 华为：判断是否还有试用次数
        if (AdConfig.isHuawei() && adViewId != null) {
            if (isTrialAvailable(adViewId)) {
                incrementTrialCount(adViewId);
                adView = null;
                onAdPassed();
                return;
            } else {
                showTrialEndedToast();
            }
        }
        // Cleared on every path, so a later call gets no trial key unless adView is set again.
        adView = null;

        if (AdConfig.adsDisabled) {
            if (!UserManager.getInstance().isLoggedIn()) {
                LoginIndexActivity.start(this, true);
            } else if (UserManager.getInstance().isVip()) {
                onAdPassed();
            } else {
                activity.startActivity(new Intent(activity, VipCenterActivity.class));
            }
        } else {
            // onAdPassed is not called here; it runs from adClose once AdManager posts
            // AdCloseEvent.
            pendingAdClass = getClass().getName();
            AdManager adManager = AdManager.getInstance();
            adManager.setActivity(activity);
            adManager.showInterstitialAd(true, true);
        }
    }

    /**
     * 显示一次全屏广告，间隔内不重复显示，放行后调用 onAdPassed()。
     * 关闭广告时直接放行。
     */
    protected void showFullScreenAd() {
        if (AdConfig.adsDisabled) {
            onAdPassed();
            return;
        }
        if (System.currentTimeMillis() - lastFullScreenAdTime < AD_INTERVAL_MS) {
            onAdPassed();
            return;
        }
        pendingAdClass = getClass().getName();
        AdManager adManager = AdManager.getInstance();
        adManager.setActivity(activity);
        // With both flags false and ads switched off, AdManager posts AdCloseEvent straight away,
        // so adClose still reaches onAdPassed.
        adManager.showInterstitialAd(false, false);
    }

    /**
     * 广告放行后，由子类实现具体进入逻辑
     */
    protected void onAdPassed() {
    }
}
