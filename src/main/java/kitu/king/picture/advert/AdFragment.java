/*
 * Fragment counterpart of AdActivity's gate. checkAdAccess grants up to three free entries per
 * view on the Huawei channel, and otherwise routes to login, membership or an interstitial;
 * onAdPassed runs when the gate opens. The fragment records itself in AdActivity.pendingAdClass,
 * so fragments and activities share one pending slot and one AdCloseEvent stream. Trial counts
 * live in a different store from AdActivity's, so each class counts the same key separately.
 */
package kitu.king.picture.advert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import kitu.king.picture.base.BaseFragment;
import app.util.PrefsHelper;
import kitu.king.picture.util.UserManager;
import kitu.king.picture.loginAndVip.ui.LoginIndexActivity;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AdFragment extends BaseFragment {
    private View adView = null;
    private PrefsHelper trialStore;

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
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "免费试用已结束，开通会员可继续使用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach rather than in onCreate; before attach the trial helpers see null and
        // grant no trial.
        trialStore = new PrefsHelper(context, "huawei_trial");
    }

    /**
     * Must be called before checkAdAccess for the trial branch to apply. checkAdAccess clears it
     * afterwards, so each gated action must set it again.
     */
    protected void setAdView(View adView) {
        this.adView = adView;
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
        adView = null;

        if (AdConfig.adsDisabled) {
            if (!UserManager.getInstance().isLoggedIn()) {
                // Uses getActivity(), so checkAdAccess should run while the fragment is attached.
                LoginIndexActivity.start(getActivity(), true);
            } else if (UserManager.getInstance().isVip()) {
                onAdPassed();
            } else {
                startActivity(new Intent(getActivity(), VipCenterActivity.class));
            }
        } else {
            AdActivity.pendingAdClass = getClass().getName();
            AdManager adManager = AdManager.getInstance();
            adManager.setActivity(getActivity());
            adManager.showInterstitialAd(true, true);
        }
    }

    /**
     * 广告放行后由子类实现具体进入逻辑
     */
    protected void onAdPassed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent adCloseEvent) {
        // A fragment and its host page can both receive the event; comparing with this fragment's
        // class name lets only the one that started the ad proceed.
        if (getClass().getName().equals(AdActivity.pendingAdClass)) {
            AdActivity.pendingAdClass = null;
            onAdPassed();
        }
    }
}
