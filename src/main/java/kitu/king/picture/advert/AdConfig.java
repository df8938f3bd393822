/*
 * Static ad settings used across the app: placement code ids, the channel id, and flags that
 * AdManager and the ad base classes check before each request. The code ids stay empty until their
 * setters run.
 */
package kitu.king.picture.advert;

import kitu.king.picture.App;
import kitu.king.picture.R;

public class AdConfig {
    private static String channelId = "1";
    private static String fullScreenCodeId = "";
    private static String nativeCodeId = "";
    private static String bannerCodeId = "";

    public static String getBannerCodeId() {
        return bannerCodeId;
    }

    public static String getDefaultBannerCodeId() {
        return bannerCodeId;
    }

    public static String getFullScreenCodeId() {
        return fullScreenCodeId;
    }

    public static String getNativeCodeId() {
        return nativeCodeId;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setChannelId(String channel) {
        channelId = channel;
    }

    public static void setNativeCodeId(String id) {
        nativeCodeId = id;
    }

    public static void setBannerCodeId(String id) {
        bannerCodeId = id;
    }

    public static void setPlaceholder(String id) {
    }

    public static void setFullScreenCodeId(String id) {
        fullScreenCodeId = id;
    }

    /**
     * 是否是华为渠道
     * @return
     */
    public static boolean isHuawei(){
        // Reads the channel from the R.string.channel resource on each call, not from channelId.
        return "huawei".equals(App.getContext().getString(R.string.channel));
    }

    /**
     * 广告开关：
     *
     * adMode       → 广告模式，华为渠道为 5 时不显示 banner
     * adEnabled    → 总开关，true=显示，false=不显示广告
     * adsDisabled  → true=不显示广告，改走登录 / 会员流程
     */
    public static int adMode = 1;
    public static boolean adEnabled = true;
    /**
     * Java's default leaves this false. AdManager treats ads as off when adEnabled is false or
     * this is true. showInterstitialAd tells the two apart and sends users to login or the member
     * centre only while adEnabled is still true.
     */
    public static boolean adsDisabled;
    public static boolean interstitialEnabled = true;
}
