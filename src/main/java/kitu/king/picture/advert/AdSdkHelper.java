/*
 * Starts the ad SDK and reports when it is ready through a callback, and keeps the user's
 * personalised-ads choice in the ADNotice preferences. initAds builds the config and calls
 * TTAdSdk.init only on the first call, guarded by the static initialized flag, then starts the SDK
 * unless it already reports ready. The personalised-ads switch reaches the SDK as a JSON array
 * with one personal_ads_type entry. It is sent both in the initial config and again whenever
 * setAdEnabled changes it.
 */
package kitu.king.picture.advert;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import kitu.king.picture.App;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TTADSDK 加载帮助类
 */
public class AdSdkHelper {

    /**
     * True once TTAdSdk.init has been called. isInitialized also requires the SDK itself to report
     * ready.
     */
    private static boolean initialized;

    // 初始化配置
    private static TTAdConfig buildConfig() {
        return new TTAdConfig.Builder()
                .appId(AdConfig.getChannelId())
                .directDownloadNetworkType()
                .data(buildPersonalAdsData(isAdEnabled()))
                .allowShowNotify(true)
                .debug(false)
                .supportMultiProcess(false)
                .build();
    }

    private static void init(TTAdSdk.Callback callback) {
        if (!initialized) {
            TTAdSdk.init(App.getContext(), buildConfig());
            initialized = true;
        }
        startSdk(callback);
    }

    /**
     * If the SDK is already ready, the callback succeeds at once and start is not called again.
     * Otherwise start's success or failure is forwarded. A null callback is allowed in both paths.
     */
    private static void startSdk(TTAdSdk.Callback callback) {
        if (isInitialized()) {
            if (callback != null) callback.success();
        }else{
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    if (callback != null) callback.success();
                }

                @Override
                public void fail(int code, String msg) {
                    if (callback != null) callback.fail(code, msg);
                }
            });
        }
    }

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }

    /**
     * For open=true this yields [{"name":"personal_ads_type","value":"1"}], and for false the
     * value is "0". If building the JSON throws, an empty string is returned instead.
     */
    private static String buildPersonalAdsData(boolean open) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "personal_ads_type");
            jsonObject.put("value", open ? "1" : "0");
            jsonArray.put(jsonObject);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Defaults to enabled when the preference has never been written.
     */
    public static boolean isAdEnabled() {
        SharedPreferences sp = App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE);
        return sp.getBoolean("isOpen", true);
    }

    public static boolean isInitialized() {
        return initialized && TTAdSdk.isSdkReady();
    }

    public static void initAds(TTAdSdk.Callback callback) {
        init(callback);
    }

    public static void setAdEnabled(boolean open) {
        SharedPreferences sp = App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isOpen", open).apply();
        // The choice is saved and also pushed to the running SDK, so it takes effect without
        // initialising again.
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder().data(buildPersonalAdsData(open)).build());
    }
}
