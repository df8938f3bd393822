/*
 * Drives the app's start-up screens under Robolectric, with a backend started once for the class
 * and a FakeServer for the launcher's config rules. Before each test the static ad settings in
 * AdConfig and AdActivity are reset, because statics outlive a test and the launcher overwrites
 * them from each config reply. The first-launch test goes from the privacy dialog to the launcher
 * and then the VIP centre. It then starts the app again and checks that no dialog appears and the
 * home screen follows. The config tests serve crafted JSON, open LauncherActivity and read back
 * the ad mode, interval, interstitial flag and ads-off switch.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import kitu.king.picture.activity.LauncherActivity;
import kitu.king.picture.activity.StartActivity;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;

/**
 * The start: StartActivity, the privacy dialog, LauncherActivity and its config rules, then the VIP
 * centre on a first launch and the home on every later one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this once before any test, so the backend must be started from a static method
     * and is shared by every test in the class.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * The interval of 2 * 60 * 1000 = 120000 ms is also the mode-0 value in modeSetsTheAdInterval,
     * so a test that never reaches the launcher still sees the default.
     */
    @Before
    public void resetAdConfig() {
        AdConfig.setChannelId("1");
        AdConfig.setNativeCodeId("");
        AdConfig.adsDisabled = false;
        AdConfig.adMode = 1;
        AdConfig.interstitialEnabled = true;
        AdActivity.AD_INTERVAL_MS = 2 * 60 * 1000L;
    }

    /**
     * Waits up to timeoutMs for the next started activity, fails the test if there is none, and
     * returns the class name so that callers can compare it with Class.getName().
     */
    private static String next(long timeoutMs) throws InterruptedException {
        Intent intent = Screens.awaitStarted(timeoutMs);
        assertNotNull("no screen was started", intent);
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstStartAgreesAndOpensVipCentreThenLaterStartsOpenHome() throws Exception {
        StartActivity start = Screens.open(StartActivity.class);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // Agreeing must both finish StartActivity and start LauncherActivity within 2 seconds.
        privacy.findViewById(R.id.tv_agree).performClick();
        assertTrue(start.isFinishing());
        assertEquals(LauncherActivity.class.getName(), next(2000));

        // Screens.lastIntent is the intent the previous next() call received, so opening it runs
        // the launcher itself; the 15-second wait leaves time for its config request to the
        // backend.
        Screens.open(Screens.lastIntent);
        assertEquals(VipCenterActivity.class.getName(), next(15000));
        Screens.open(Screens.lastIntent);
        // With the backend's config, ads stay on and the native code id holds the value the
        // backend served.
        assertFalse(AdConfig.adsDisabled);
        assertEquals("887001", AdConfig.getNativeCodeId());

        // After the reset, getLatestDialog returns null unless the second start shows a new
        // dialog, which it must not do once agreement was given.
        ShadowDialog.reset();
        Screens.open(StartActivity.class);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(LauncherActivity.class.getName(), next(2000));
        Screens.open(Screens.lastIntent);
        assertEquals(MainActivity.class.getName(), next(15000));
        Screens.open(Screens.lastIntent);
    }

    @Test
    public void disagreeingClosesTheApp() throws Exception {
        StartActivity start = Screens.open(StartActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(start.isFinishing());
        assertEquals(null, Screens.awaitStarted(300));
    }

    /**
     * Builds a config reply in which vacation acts as the ad mode and status and closeAd override
     * it; for example, config(1, 2, "0", "") gives closeAd 1, vacation 2 and status "0", which is
     * the case statusZeroForcesModeZeroAndCloseAdTurnsAdsOff uses.
     */
    private static String config(int closeAd, int vacation, String status, String zol) {
        return "{\"code\":200,\"closeAd\":" + closeAd + ",\"vacation\":" + vacation + ",\"obj\":{\"appName\":\"5023001\","
                + "\"huawei\":\"887001\",\"status\":\"" + status + "\",\"zol\":\"" + zol + "\"}}";
    }

    /**
     * Assigning the fake server's URL to baseUrl before the launcher opens is what makes it read
     * this server's reply; next(15000) waits for the screen it moves on to.
     */
    private static void launchWith(FakeServer server) throws Exception {
        l.f.i.r.baseUrl = server.url();
        Screens.open(LauncherActivity.class);
        next(15000);
    }

    @Test
    public void modeSetsTheAdInterval() throws Exception {
        // Indexed by mode: 0 gives 120000 ms, 1 gives 60000 ms and 2 gives 30000 ms.
        long[] intervals = {120000L, 60000L, 30000L};
        for (int mode = 0; mode < 3; mode++) {
            // Starting from 1 ms proves the launcher wrote the interval, rather than leaving the
            // value set by resetAdConfig.
            AdActivity.AD_INTERVAL_MS = 1L;
            try (FakeServer server = new FakeServer().reply(200, config(0, mode, "1", ""))) {
                launchWith(server);
            }
            assertEquals(intervals[mode], AdActivity.AD_INTERVAL_MS);
            assertEquals(mode, AdConfig.adMode);
            assertTrue(AdConfig.interstitialEnabled);
        }
        // Mode 3 keeps the interval, and on this Huawei build turns interstitials off.
        AdActivity.AD_INTERVAL_MS = 1L;
        try (FakeServer server = new FakeServer().reply(200, config(0, 3, "1", ""))) {
            launchWith(server);
        }
        assertEquals(1L, AdActivity.AD_INTERVAL_MS);
        assertFalse(AdConfig.interstitialEnabled);
    }

    @Test
    public void statusZeroForcesModeZeroAndCloseAdTurnsAdsOff() throws Exception {
        // Status "0" overrides vacation 2, so the mode becomes 0 with a 120000 ms interval, while
        // closeAd 1 separately turns ads off.
        try (FakeServer server = new FakeServer().reply(200, config(1, 2, "0", ""))) {
            launchWith(server);
        }
        assertEquals(0, AdConfig.adMode);
        assertEquals(120000L, AdActivity.AD_INTERVAL_MS);
        assertTrue(AdConfig.adsDisabled);
    }

    @Test
    public void errorRepliesAreRetriedTwiceThenTheAppGoesOn() throws Exception {
        // An error status with an empty body makes the launcher retry, so the key query is counted
        // before the server closes: one attempt plus two retries makes 3.
        try (FakeServer server = new FakeServer().reply(500, "")) {
            launchWith(server);
            assertEquals(3, server.requests.stream().filter(r -> r.endsWith("key=kitu.king.picture")).count());
        }
        // With no config there is no native code id, so ads are off.
        assertTrue(AdConfig.adsDisabled);
    }
}
