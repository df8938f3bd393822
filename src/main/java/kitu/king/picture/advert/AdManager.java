/*
 * Wraps one ad SDK client in a lazily made singleton and turns each ad outcome into an
 * AdCloseEvent on EventBus, which tells waiting pages they may proceed. Callers set the target
 * Activity with setActivity and then call showInterstitialAd or showBannerAd. When ads are on, the
 * interstitial goes through LoginVipDialog before loadFullScreenAd requests and shows a
 * full-screen video. A close event is posted when ads are off, when loading fails and when the
 * video closes; the login and member-centre routes post none.
 */
package kitu.king.picture.advert;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.lang.ref.WeakReference;
import java.util.List;

import kitu.king.picture.App;
import kitu.king.picture.util.UserManager;
import kitu.king.picture.loginAndVip.ui.LoginIndexActivity;
import kitu.king.picture.loginAndVip.ui.LoginVipDialog;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;
import kitu.king.picture.loginAndVip.ui.VipDialogListener;

import org.greenrobot.eventbus.EventBus;

public class AdManager {

    /**
     * Holds the last Activity passed to setActivity, weakly, so a closed page can be collected.
     * Callers must set it before each show call.
     */
    private static AdManager INSTANCE;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private TTAdNative mTTAdNative;

    private AdManager() {
        mTTAdNative = AdSdkHelper.getAdManager().createAdNative(App.getContext());
    }

    /**
     * Subscribers use ThreadMode.MAIN, so posting from an SDK callback thread still runs their
     * handlers on the main thread.
     */
    private void postAdClose() {
        EventBus.getDefault().post(new AdCloseEvent());
    }

    /**
     * Creates the instance on the first call, and while mTTAdNative is null it tries again to
     * create the client on every later call.
     */
    public static AdManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdManager();
        }
        if (INSTANCE.mTTAdNative == null) {
            INSTANCE.mTTAdNative = AdSdkHelper.getAdManager().createAdNative(App.getContext());
        }
        return INSTANCE;
    }

    /**
     * 穿山甲全屏视频广告加载
     */
    public void loadFullScreenAd() {
        // Posting the close event here keeps a page that set pendingAdClass from waiting forever
        // when no ad can be shown.
        if (mTTAdNative == null || !AdConfig.adEnabled || AdConfig.adsDisabled) {
            postAdClose();
            return;
        }
        String codeId = AdConfig.getFullScreenCodeId();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setExpressViewAcceptedSize(500, 500)
                .setSupportDeepLink(true)
                .setOrientation(1)
                .build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int error, String message) {
                Log.i("广告TAG", "插屏广告，" + error + " : " + message);
                // A load failure also releases the waiting page.
                postAdClose();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d("广告TAG", "Callback --> 插屏广告 show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("广告TAG", "Callback --> 插屏广告 bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("广告TAG", "Callback --> 插屏广告 close");
                        postAdClose();
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("广告TAG", "Callback --> 插屏广告 complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d("广告TAG", "Callback --> 插屏广告 skipped");
                    }
                });
                // Shown on the Activity last passed to setActivity; onAdClose then posts the event
                // that lets the page proceed.
                ad.showFullScreenVideoAd(activity.get());
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }
        });
    }

    /**
     * Replaces the previous reference; each show call uses whichever Activity was set last.
     */
    public AdManager setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
        return this;
    }

    /**
     * 底部 banner 广告，15秒轮播一次
     */
    public void showBannerAd(ViewGroup adContainer) {
        // No close event is posted here, since no page waits on a banner.
        if (mTTAdNative == null || !AdConfig.adEnabled || AdConfig.adsDisabled) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getBannerCodeId()) // 广告位id
                .setSupportDeepLink(true)
                .setAdCount(3) // 请求广告数量为1到3条
                .setExpressViewAcceptedSize(600, 90) // 期望视图尺寸,单位dp。
                .build();

        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", "showBannerBottom code==" + code + ", message = " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Up to three ads are requested, but only the first is used.
                if (ads.get(0) == null) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                ad.setSlideIntervalTime(15 * 1000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Swaps whatever the container held for the rendered view; with a null
                        // container the view is dropped.
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                            adContainer.addView(view);
                        }
                    }

                });

                DislikeInfo dislikeInfo = ad.getDislikeInfo();
                // The dislike dialog is attached only when the SDK supplies filter words; picking
                // one empties the container.
                if(dislikeInfo != null && dislikeInfo.getFilterWords() != null && !dislikeInfo.getFilterWords().isEmpty()){
                    DislikeDialog dislikeDialog = new DislikeDialog(activity.get(), dislikeInfo);
                    dislikeDialog.setListener(value -> {
                        adContainer.removeAllViews();
                    });
                    ad.setDislikeDialog(dislikeDialog);
                }
                // Results arrive through the listener set above; the container changes only in
                // onRenderSuccess.
                ad.render();
            }
        });
    }

    /**
     * 插屏广告：广告开启时先弹出会员 / 广告选择框，否则走登录 / 会员流程或直接放行
     */
    public void showInterstitialAd(boolean adWithAdOption, boolean showAdOption) {
        // Ads count as off when the master switch is off or adsDisabled is set. checkAdAccess
        // passes (true, true) and calls this only with adsDisabled false, so with adEnabled false
        // the close event is posted. showFullScreenAd passes (false, false), which posts it here
        // in every off case. With adEnabled and adsDisabled both true, a true adWithAdOption sends
        // the user to login or the member centre and posts nothing.
        if (!AdConfig.adEnabled || AdConfig.adsDisabled) {
            if (adWithAdOption && AdConfig.adEnabled) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    LoginIndexActivity.start(activity.get(), true);
                } else {
                    activity.get().startActivity(new Intent(activity.get(), VipCenterActivity.class));
                }
            } else {
                postAdClose();
            }
            return;
        }

        // showAdOption goes to the dialog unchanged. Watching an ad loads the full-screen video,
        // while an existing member is released at once through the close event.
        LoginVipDialog.showIfNeeded(activity.get(), new VipDialogListener() {
            @Override
            public void onAdWatched() {
                loadFullScreenAd();
            }

            @Override
            public void onAlreadyVip() {
                postAdClose();
            }
        }, showAdOption);
    }

}
