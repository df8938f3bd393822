/*
 * Drives the account screens under Robolectric against a backend started once for the class, and
 * checks both what each screen shows and what UserManager holds afterwards. Each test begins
 * logged out. codeLogin is the shared way into an account: it ticks the policy box, requests a
 * code, reads the code the screen saved in its preferences and submits it. Phone numbers come from
 * the clock, so accounts made by earlier tests do not collide. Screens helpers open activities and
 * pick up the intents the app starts.
 */
package kitu.king.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;
import kitu.king.picture.loginAndVip.ui.LoginCodeActivity;
import kitu.king.picture.loginAndVip.ui.LoginIndexActivity;
import kitu.king.picture.loginAndVip.ui.LoginPasswordActivity;
import kitu.king.picture.loginAndVip.ui.PayActivity;
import kitu.king.picture.loginAndVip.ui.UserActivity;
import kitu.king.picture.loginAndVip.ui.VipCenterActivity;
import kitu.king.picture.util.UserManager;

/**
 * The account screens against the backend stand-in: code login, password login, the user page, the
 * VIP centre and payment.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs once before any test, so no test may rely on the server holding no accounts.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * Logging out clears both the in-memory user and the stored JSON, so no test inherits a login
     * from the one before.
     */
    @Before
    public void loggedOut() {
        UserManager.getInstance().logout();
    }

    /**
     * Takes microseconds modulo 10^8, padded to eight digits, after 139, giving 11 digits. For
     * example, nanoTime 1234567890123456 gives 1234567890123 micros, then 67890123, then
     * 13967890123.
     */
    private static String uniquePhone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    /** Logs in by SMS code as a new account and returns the phone number. */
    private static String codeLogin(String phone) throws Exception {
        LoginCodeActivity login = Screens.open(LoginCodeActivity.class);
        // The policy box must be ticked first; without it the screen refuses to send a code.
        login.findViewById(R.id.login_policy_layout).performClick();
        ((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
        login.findViewById(R.id.login_code_get).performClick();
        Screens.settle(1500);
        // A disabled button means the countdown started, which is the sign that a code was sent.
        assertFalse(login.findViewById(R.id.login_code_get).isEnabled());
        // The screen keeps the code it sent in its LoginCodeW preferences under code, so the test
        // reads it there instead of from an SMS.
        String code = login.getSharedPreferences("LoginCodeW", Context.MODE_PRIVATE).getString("code", "");
        // Checking for six characters catches the case where no code was saved.
        assertEquals(6, code.length());
        ((EditText) login.findViewById(R.id.login_code)).setText(code);
        login.findViewById(R.id.login_btn).performClick();
        Screens.settle(1500);
        // Finishing the screen is the only success check here; callers check UserManager
        // themselves.
        assertTrue(login.isFinishing());
        return phone;
    }

    @Test
    public void minePageShowsLoginStateAndOpensLoginOrUser() throws Exception {
        MainActivity main = Screens.open(MainActivity.class);
        main.findViewById(R.id.tab_mine).performClick();
        assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_personal)).getText().toString());
        main.findViewById(R.id.mine_user_info).performClick();
        // Compares the target class of the started intent, so the test learns where a tap leads
        // without running that screen.
        assertEquals(LoginIndexActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());
        main.findViewById(R.id.mine_vip_entry).performClick();
        assertEquals(VipCenterActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());

        // The page follows a login and a logout made on other screens.
        String phone = codeLogin(uniquePhone());
        // main was never reopened, so this label change shows that the page reacts to a login made
        // on another screen.
        assertEquals(phone, ((TextView) main.findViewById(R.id.tv_personal)).getText().toString());
        main.findViewById(R.id.mine_user_info).performClick();
        // Opens the screen from the intent the mine page started, so UserActivity gets whatever
        // extras the page put in it.
        UserActivity user = Screens.open(Screens.awaitStarted(500));
        user.findViewById(R.id.logout).performClick();
        assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_personal)).getText().toString());
        codeLogin(uniquePhone());

        main.findViewById(R.id.mine_recommend_switch).performClick();
        // The switch's effect is read straight from AdSdkHelper rather than from the UI.
        assertFalse(kitu.king.picture.advert.AdSdkHelper.isAdEnabled());
        RecyclerView menu = main.findViewById(R.id.recycler_mine);
        // A RecyclerView has no rows until it is measured and laid out, so the test gives it 1000
        // by 2000 px to make row 4 exist.
        menu.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1000, 2000);
        // Tapping the fifth menu row must open a dialog with a button to copy the QQ number.
        menu.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertNotNull(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制QQ号"));
    }

    @Test
    public void loginChooserPassesOnTheBuyFlag() throws Exception {
        // Passing true sets the buy flag; the test then checks that the flag reaches the password
        // screen as isBuy.
        LoginIndexActivity.start(RuntimeEnvironment.getApplication(), true);
        LoginIndexActivity chooser = Screens.open(Screens.awaitStarted(500));
        chooser.findViewById(R.id.login_index_password).performClick();
        Intent next = Screens.awaitStarted(500);
        assertEquals(LoginPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes only if the extra was really forwarded.
        assertTrue(next.getBooleanExtra("isBuy", false));
    }

    @Test
    public void codeLoginRegistersThenLogsInAnExistingAccount() throws Exception {
        String phone = codeLogin(uniquePhone());
        assertTrue(UserManager.getInstance().isLoggedIn());
        // The username is the phone number, which is how the value codeLogin returns is matched to
        // the stored user.
        assertEquals(phone, UserManager.getInstance().getCurrentUser().getUsername());
        UserManager.getInstance().logout();
        // The second registration answers code 1, and the screen logs in instead.
        codeLogin(phone);
        // Using the same phone again must end logged in under the same username, so a refused
        // registration for an existing number is not treated as a failure.
        assertEquals(phone, UserManager.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void codeLoginRefusesWithoutPolicyShortPhoneOrWrongCode() throws Exception {
        LoginCodeActivity login = Screens.open(LoginCodeActivity.class);
        TextView getCode = login.findViewById(R.id.login_code_get);
        ((EditText) login.findViewById(R.id.login_mobile)).setText(uniquePhone());
        // The policy box is still unticked, so this request must be refused with a tip dialog.
        getCode.performClick();
        // A touch outside closes the tip at once.
        ShadowDialog.getLatestDialog().cancel();
        // idleFor moves the main looper's clock on 600 ms and runs any posted tasks that fall due
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("no code without the policy box", getCode.isEnabled());
        login.findViewById(R.id.login_policy_layout).performClick();
        ((EditText) login.findViewById(R.id.login_mobile)).setText("1391234567");
        getCode.performClick();
        // The second tip is captured before the looper runs, so the check below looks at that tip
        // and not a later one.
        Dialog secondTip = ShadowDialog.getLatestDialog();
        assertTrue("no code for a 10-digit phone", getCode.isEnabled());
        // The first tip's timer leaves the second its full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(secondTip.isShowing());
        // The error icon marks a refusal, as opposed to a loading or success tip.
        assertEquals(R.drawable.qmui_icon_notify_error, Screens.tipIcon());

        ((EditText) login.findViewById(R.id.login_mobile)).setText(uniquePhone());
        getCode.performClick();
        Screens.settle(1500);
        // A valid number with the box ticked is accepted, so the countdown starts.
        assertFalse(getCode.isEnabled());
        ((EditText) login.findViewById(R.id.login_code)).setText("000000x");
        login.findViewById(R.id.login_btn).performClick();
        // The error tip is checked before any settle, so the screen must reject this code without
        // waiting for a reply.
        assertEquals(R.drawable.qmui_icon_notify_error, Screens.tipIcon());
        Screens.settle(500);
        // After the wait the user is still logged out, so no late reply logged them in.
        assertFalse(UserManager.getInstance().isLoggedIn());

        // The countdown survives a restart of the screen.
        LoginCodeActivity again = Screens.open(LoginCodeActivity.class);
        // A new instance shows the button disabled, with the countdown suffix, so the remaining
        // time is kept outside the activity.
        assertFalse(again.findViewById(R.id.login_code_get).isEnabled());
        assertTrue(((TextView) again.findViewById(R.id.login_code_get)).getText().toString().endsWith("s后重新获取"));
    }

    @Test
    public void passwordLoginUsesTheMd5OfThePasswordAndReportsFailures() throws Exception {
        // An account made by code login has its phone number as its password; the successful login
        // below relies on that.
        String phone = codeLogin(uniquePhone());
        UserManager.getInstance().logout();
        LoginPasswordActivity login = Screens.open(LoginPasswordActivity.class);
        login.findViewById(R.id.login_policy_layout).performClick();
        ((EditText) login.findViewById(R.id.login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        Screens.settle(1500);
        assertFalse(UserManager.getInstance().isLoggedIn());
        // A wrong password leaves the user logged out and shows the error tip.
        assertEquals(R.drawable.qmui_icon_notify_error, Screens.tipIcon());
        ((EditText) login.findViewById(R.id.login_password)).setText(phone);
        login.findViewById(R.id.login_btn).performClick();
        Screens.settle(1500);
        assertTrue(UserManager.getInstance().isLoggedIn());
        // A password login must leave loginType "1" in the stored user.
        assertEquals("1", UserManager.getInstance().getCurrentUser().getLoginType());

        kitu.king.picture.loginAndVip.ui.ChangePasswordActivity change = Screens.open(kitu.king.picture.loginAndVip.ui.ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.password_old)).setText(phone);
        ((EditText) change.findViewById(R.id.password_new)).setText("n3w");
        change.findViewById(R.id.password_confirm).performClick();
        Screens.settle(1500);
        // After changing the password from the phone number to n3w, the stored user must hold the
        // upper-case MD5 hex of n3w, not the plain text.
        assertEquals(kitu.king.picture.util.DigestUtil.md5Upper("n3w"), UserManager.getInstance().getCurrentUser().getPassword());
    }

    @Test
    public void userPageLogsOutAndDeletesTheAccount() throws Exception {
        String first = codeLogin(uniquePhone());
        UserActivity user = Screens.open(UserActivity.class);
        // A fresh code-login account starts without VIP.
        assertEquals("未开通会员", ((TextView) user.findViewById(R.id.vipState)).getText().toString());
        // The user is kept across restarts.
        UserManager.getInstance().loadUser();
        assertTrue(UserManager.getInstance().isLoggedIn());
        user.findViewById(R.id.logout).performClick();
        assertFalse(UserManager.getInstance().isLoggedIn());

        codeLogin(uniquePhone());
        // The id of the second account is kept before the first account is deleted.
        String secondId = UserManager.getInstance().getCurrentUser().getId();
        UserManager.getInstance().logout();
        // Logs back in as the first account, so the deletion removes the older account and leaves
        // the second one on the server.
        codeLogin(first);
        user = Screens.open(UserActivity.class);
        user.findViewById(R.id.deleteAccount).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Taps the dialog's button labelled 注销 to confirm the deletion.
        Screens.clickText(confirm.getWindow().getDecorView(), "注销");
        Screens.settle(1500);
        assertFalse(UserManager.getInstance().isLoggedIn());
        // Deletion both logs out and closes the user page.
        assertTrue(user.isFinishing());
        // A new account never gets the id of one that is still there.
        codeLogin(uniquePhone());
        // After the first account is deleted, a new account must not take the id of the second,
        // which still exists.
        assertNotEquals(secondId, UserManager.getInstance().getCurrentUser().getId());
    }

    @Test
    public void vipCentreListsGoodsAndAnUnpaidOrderLeavesTheUserNonVip() throws Exception {
        VipCenterActivity vip = Screens.open(VipCenterActivity.class);
        Screens.settle(1500);
        RecyclerView goods = vip.findViewById(R.id.vip_goods);
        // Once the goods request has settled, the centre lists exactly three goods.
        assertEquals(3, goods.getAdapter().getItemCount());
        vip.findViewById(R.id.vip_buy).performClick();
        // Buying while logged out leads to the login chooser, not to payment.
        assertEquals(LoginIndexActivity.class.getName(), Screens.awaitStarted(500).getComponent().getClassName());

        codeLogin(uniquePhone());
        // WeChat is chosen as the payment method before buying, and this choice sets the kind of
        // link the order page carries.
        vip.findViewById(R.id.vip_pay_wechat).performClick();
        vip.findViewById(R.id.vip_buy).performClick();
        // Waits up to 3000 ms, longer than the other waits, for the order to be placed before
        // PayActivity starts.
        Intent pay = Screens.awaitStarted(3000);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        PayActivity payActivity = Screens.open(pay);
        android.webkit.WebView web = payActivity.findViewById(R.id.webView);
        String page;
        // Robolectric's WebView does not fetch pages, so the test fetches the last loaded URL
        // itself to read the page.
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // The WeChat order's page links to WeChat; without the app the page tells so and closes.
        String link = page.replaceAll("(?s).*href='([^']*)'.*", "$1");
        assertTrue(link.startsWith("weixin://"));
        // Handing the link to the WebViewClient acts as if the page had navigated to it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Screens.settle(2500);
        assertTrue(payActivity.isFinishing());
        assertTrue(Screens.dialogShown("请先安装微信，再发起支付"));
        // Feeds the centre a RESULT_OK that carries has_paid true, as if the pay screen had
        // reported success.
        shadowOf(vip).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("has_paid", true));
        Screens.settle(1500);
        // The order was never paid, so has_paid alone must not make the user VIP.
        assertFalse(UserManager.getInstance().isVip());
        assertFalse(vip.isFinishing());
        // The buy button keeps its open-VIP label, and the centre stays open.
        assertEquals("开通VIP", ((TextView) vip.findViewById(R.id.vip_buy)).getText().toString());
    }
}
