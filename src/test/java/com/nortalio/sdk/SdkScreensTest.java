/*
 * Walks the SDK's screens: agreement, login and registration, welcome and account pages, Google
 * and third-party pay, the float menu's pages and the Facebook ID page. Each intent the SDK starts
 * is caught with waitForStart and built with follow, because Robolectric only records starts.
 * Every test begins from SdkHost.start() and a new MainAc. The usual order is init, then register
 * or guest login, then doEnterGame, because pay and the menu pages use the logged-in account and
 * the entered role. Results and server touches arrive asynchronously and are always awaited before
 * assertions.
 */
package com.nortalio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.other.NortalioFBID;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.AgreeActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.GooglePlayBilling;

/** The SDK's screens, each started the way the SDK starts it. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
    private SdkHost host;
    private MainAc main;

    @Before
    public void setUp() throws Exception {
        host = SdkHost.start();
        main = Robolectric.buildActivity(MainAc.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private static String message(Activity activity) {
        // txt_message is where the login, welcome, customer-service and Facebook ID pages put
        // their text.
        return ((TextView) activity.findViewById(R.id.txt_message)).getText().toString();
    }

    private static Activity loginPage(Activity from) throws Exception {
        GBSdkAPI.getInstance().login();
        return SdkHost.follow(SdkHost.waitForStart(from, NortalioLoginActivity.class));
    }

    private static void fill(Activity page, String account, String password) {
        ((EditText) page.findViewById(R.id.edit_account)).setText(account);
        ((EditText) page.findViewById(R.id.edit_password)).setText(password);
    }

    /** Clicks and waits for the LOGIN result, passing over other results that come first. */
    private Result clickAndWait(View button) throws Exception {
        int before = host.results.size();
        button.performClick();
        // A newer result of another type keeps the wait going until a LOGIN result is the newest.
        SdkHost.waitUntil(() -> host.results.size() > before && host.last().getType() == GBConstants.GBCallbackType.LOGIN);
        return host.last();
    }

    private void enterGame() throws Exception {
        // Enters a fixed role (id 7, server 1001) and waits until the server records it. Pay and
        // customer service later show these values.
        GBStatisticsParames role = new GBStatisticsParames();
        role.setRoleName("劍士");
        role.setRoleId("7");
        role.setServerId("1001");
        role.setRoleLevel("12");
        GBSdkAPI.getInstance().doEnterGame(role);
        SdkHost.waitUntil(() -> !host.server.touches().isEmpty());
    }

    @Test
    public void firstInitShowsTheAgreementAndAgreeingInitialises() throws Exception {
        // Without keepUserAgree, init first starts AgreeActivity and reports nothing until the
        // user agrees.
        GBSdkAPI.getInstance().init(main, "YOUR_APP_ID", "YOUR_APP_KEY", "KWU", "", 0);
        Activity agree = SdkHost.follow(SdkHost.waitForStart(main, AgreeActivity.class));
        assertTrue(((TextView) agree.findViewById(R.id.txt_agree_book1)).getText().toString().startsWith("會員服務條款"));
        assertTrue(((TextView) agree.findViewById(R.id.txt_agree_book2)).getText().toString().startsWith("隱私權政策"));
        assertTrue(host.results.isEmpty());

        // Agreeing stores user_agree, finishes the page and lets init finish with code 0.
        agree.findViewById(R.id.btn_agree).performClick();
        SdkHost.waitUntil(() -> !host.results.isEmpty());
        Result init = host.last();
        assertTrue(agree.isFinishing());
        assertTrue(main.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).getBoolean("user_agree", false));
        assertEquals(GBConstants.GBCallbackType.INIT, init.getType());
        assertEquals(0, init.getCode());
    }

    @Test
    public void loginPageRegistersLogsInAndWelcomes() throws Exception {
        host.init(main);
        Activity page = loginPage(main);
        fill(page, "new-player", "pw123456");
        // Registering also logs in. The LOGIN result carries the token and user id that
        // GBHttpHelper now holds.
        LoginResult login = (LoginResult) clickAndWait(page.findViewById(R.id.btn_register));
        assertEquals(0, login.getCode());
        assertEquals(login.getToken(), GBHttpHelper.getInstance().accessToken);
        assertEquals(GBHttpHelper.getInstance().userId, login.getUserId());
        // The next login-activity start is the welcome page, which greets the account by name.
        Activity welcome = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        assertEquals("歡迎回來，new-player", message(welcome));
        assertTrue(host.server.hasAccount("new-player"));

        GBSdkAPI.getInstance().login(); // logged in: logs out
        assertEquals(GBConstants.GBCallbackType.LOGOUT, host.last().getType());
        Activity again = loginPage(main);
        fill(again, "new-player", "pw123456");
        assertEquals(0, clickAndWait(again.findViewById(R.id.btn_login)).getCode());
        assertTrue(GBHttpHelper.getInstance().isLogin);
        assertEquals("new-player", ShareFileUtil.getSingleString(main, "user_name"));
    }

    @Test
    public void loginPageRefusesAWrongPasswordAndEmptyFields() throws Exception {
        host.init(main);
        host.register(main, "player-2", "right-pw");
        GBSdkAPI.getInstance().logout();

        Activity page = loginPage(main);
        // Empty fields are refused with a toast and the page stays open. A wrong password instead
        // closes the page with LOGIN code 2.
        fill(page, "", "");
        page.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.nortalio_input_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        fill(page, "player-2", "wrong-pw");
        Result failed = clickAndWait(page.findViewById(R.id.btn_login));
        assertEquals(2, failed.getCode());
        assertFalse(GBHttpHelper.getInstance().isLogin);
        assertTrue(page.isFinishing());
    }

    @Test
    public void guestLoginAndForgotPassword() throws Exception {
        host.init(main);
        Activity page = loginPage(main);
        // A guest login stores the marker is_tourist_login under pwd instead of a password.
        assertEquals(0, clickAndWait(page.findViewById(R.id.btn_guest)).getCode());
        assertEquals("is_tourist_login", ShareFileUtil.getSingleString(main, "pwd"));

        GBSdkAPI.getInstance().logout();
        host.register(main, "forgetful", "pw");
        GBSdkAPI.getInstance().logout();
        Activity forgot = loginPage(main);
        fill(forgot, "forgetful", "");
        // Forgot-password needs only the account. The page then closes and toasts that the
        // password was sent by mail.
        forgot.findViewById(R.id.btn_forgot).performClick();
        SdkHost.waitUntil(forgot::isFinishing);
        assertEquals(main.getString(R.string.nortalio_pwd_sent_to_email), ShadowToast.getTextOfLatestToast());
    }

    private Bundle payBundle() {
        // Only sku and payextinfo are set; the role comes from enterGame.
        Bundle bundle = new Bundle();
        bundle.putString("sku", "bwu_60_gold");
        bundle.putString("payextinfo", "ext");
        return bundle;
    }

    @Test
    public void googlePayUnpaidThenPaidAndVerified() throws Exception {
        host.init(main);
        host.register(main, "payer", "pw");
        enterGame();

        GBSdkAPI.getInstance().pay(payBundle());
        // A second pay right after the first is refused with a toast, and only one pay page is
        // started.
        GBSdkAPI.getInstance().pay(payBundle());
        assertEquals("請勿連續點擊", ShadowToast.getTextOfLatestToast());
        Intent payIntent = SdkHost.waitForStart(main, NortalioPayActivity.class);
        assertTrue(payIntent.getStringExtra("nortalio_orderId").startsWith("NO"));
        // With no purchase queued, the pay page finishes with a non-zero PAY result.
        Activity unpaid = SdkHost.follow(payIntent);
        assertEquals(GBConstants.GBCallbackType.PAY, host.last().getType());
        assertNotEquals(0, host.last().getCode());
        assertTrue(unpaid.isFinishing());

        // Polls every 100 ms until GBSdkAPI's private isCnPay field reads true; only then is the
        // second pay made.
        SdkHost.waitUntil(() -> { Thread.sleep(100); return (Boolean) com.elvorix.resinject.reflect.FieldAccess.readField(GBSdkAPI.getInstance(), "isCnPay", true); });
        GBSdkAPI.getInstance().pay(payBundle());
        Intent second = SdkHost.waitForStart(main, NortalioPayActivity.class);
        // A purchase is queued for the billing object before the second pay page is built, so that
        // page pays and is verified with code 0. The purchase and its signature end up under "
        // purchase" and datasign.
        GooglePlayBilling.payNextPurchase();
        int before = host.results.size();
        Activity paid = SdkHost.follow(second);
        SdkHost.waitUntil(() -> host.results.size() > before);
        assertEquals(GBConstants.GBCallbackType.PAY, host.last().getType());
        assertEquals(0, host.last().getCode());
        assertTrue(ShareFileUtil.getSingleString(main, " purchase").contains("\"orderId\":\"GPA."));
        assertFalse(ShareFileUtil.getSingleString(main, "datasign").isEmpty());
        assertTrue(paid.isFinishing());
    }

    @Test
    public void refusedVerificationShowsTheErrorDialogWhoseCopyButtonCopies() throws Exception {
        host.init(main);
        host.register(main, "refused", "pw");
        enterGame();
        GBSdkAPI.getInstance().pay(payBundle());
        SdkHost.waitForStart(main, NortalioPayActivity.class);
        // Replaces the kept purchase with one for another product; the server refuses it with
        // VERIFY code 2.
        SdkHost.keepPurchase(main, "GPA.other", "another_sku");

        GBSdkAPI.getInstance().verifyOrder(host);
        SdkHost.waitUntil(() -> host.last().getType() == GBConstants.GBCallbackType.VERIFY);
        assertEquals(2, host.last().getCode());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("儲值失敗(訂單驗證失敗)", shadowOf(dialog).getTitle());
        // The negative button copies the title, the order id and the Google order id to the
        // clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String copied = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("儲值失敗(訂單驗證失敗)\n訂單號:NO"));
        assertTrue(copied.contains("Google:GPA.other"));
    }

    private static void tap(View view) {
        // Unlike the tap in GBSdkAPITest, the up event lands exactly where the down event did.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Lets a second pass, so the next tap is no double click. */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View openMenu() throws Exception {
        GBSdkAPI.getInstance().showFloatView2(main);
        SdkHost.waitUntil(() -> true);
        tap(SdkHost.windows(main).get(0));
        // While the menu is open, it is the second float window.
        return SdkHost.windows(main).get(1);
    }

    @Test
    public void otherPayModeAndTheMenusThirdPayPageShowTheServersPage() throws Exception {
        host.init(main);
        host.register(main, "third", "pw");
        enterGame();
        // With Google mode off, pay starts the third-party pay page instead. Its web view shows
        // the server's page naming the entered server and role.
        GBSdkAPI.getInstance().setGoogleMode(false);
        GBSdkAPI.getInstance().pay(payBundle());
        Activity page = SdkHost.follow(SdkHost.waitForStart(main, NortalioThirdPayActivity.class));
        // Stops waiting if the page finishes before loading anything.
        SdkHost.waitUntil(() -> shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL() != null || page.isFinishing());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("伺服器 1001，角色 劍士"));

        pause();
        openMenu().findViewById(R.id.lay_float_thirdpay_site).performClick();
        assertTrue(SdkHost.waitForStart(main, NortalioThirdPayActivity.class) != null);
    }

    @Test
    public void floatMenuPages() throws Exception {
        host.init(main);
        host.register(main, "member", "old-pw");
        enterGame();

        openMenu().findViewById(R.id.lay_float_account_manager).performClick();
        Activity info = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        assertTrue(message(info).contains("帳號：member"));
        // An expired login token makes getPersonalInfo fail, and the page shows the failure text.
        // The real token is then restored for the calls below.
        GBHttpHelper.getInstance().loginAccessToken = "expired";
        GBSdkAPI.getInstance().getPersonalInfo();
        Activity fail = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        assertEquals(main.getString(R.string.nortalio_personal_info_fail), message(fail));
        GBHttpHelper.getInstance().loginAccessToken = GBHttpHelper.getInstance().accessToken;

        GBSdkAPI.getInstance().updatePassword();
        Activity update = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        ((EditText) update.findViewById(R.id.edit_old_password)).setText("old-pw");
        ((EditText) update.findViewById(R.id.edit_new_password)).setText("new-pw");
        // A successful change stores the new password under pwd and toasts success.
        update.findViewById(R.id.btn_confirm).performClick();
        SdkHost.waitUntil(update::isFinishing);
        assertEquals(main.getString(R.string.nortalio_pwd_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pw", ShareFileUtil.getSingleString(main, "pwd"));

        GBSdkAPI.getInstance().readNotice();
        Activity notice = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        // readNotice loads the notice URL that init fetched.
        assertEquals("http://api.portal-a.example/notice/KWU", shadowOf((WebView) notice.findViewById(R.id.web_view)).getLastLoadedUrl());

        pause();
        // The menu opened earlier is still the second window, so it is clicked without tapping the
        // small window again.
        SdkHost.windows(main).get(1).findViewById(R.id.lay_float_fans_site).performClick();
        Activity fans = SdkHost.follow(SdkHost.waitForStart(main, NortalioFansActivity.class));
        assertEquals("http://api.portal-a.example/fans/KWU", shadowOf((WebView) fans.findViewById(R.id.web_view)).getLastLoadedUrl());

        pause();
        SdkHost.windows(main).get(1).findViewById(R.id.lay_float_customer_services).performClick();
        Activity customer = SdkHost.follow(SdkHost.waitForStart(main, CustomerActivity.class));
        // Customer service lists the account, server and role from the login and enterGame.
        assertEquals("客服中心\n帳號：member\n伺服器：1001\n角色：劍士", message(customer));

        GBSdkAPI.getInstance().getFbID(main);
        // Without a Facebook login, the page shows the no-ID string.
        assertEquals(main.getString(R.string.nortalio_fb_id_none), message(SdkHost.follow(SdkHost.waitForStart(main, NortalioFBID.class))));
    }

    @Test
    public void guestBindsAnAccountAndFacebookIdIsShown() throws Exception {
        host.init(main);
        Activity page = loginPage(main);
        clickAndWait(page.findViewById(R.id.btn_guest));
        openMenu().findViewById(R.id.lay_float_account_manager).performClick();
        Activity bind = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        fill(bind, "bound-player", "pw-bound");
        // Binding turns the guest into the named account, which the server then knows, and stores
        // its user name.
        bind.findViewById(R.id.btn_bind).performClick();
        SdkHost.waitUntil(bind::isFinishing);
        assertEquals(main.getString(R.string.nortalio_bind_success), ShadowToast.getTextOfLatestToast());
        assertEquals("bound-player", ShareFileUtil.getSingleString(main, "user_name"));
        assertTrue(host.server.hasAccount("bound-player"));

        Activity fbLogin = loginPage(main); // logged in: this logs out, a second call opens the page
        fbLogin = loginPage(main);
        int before = host.results.size();
        // The Facebook login request is called directly. Its result sets facebookID, which the
        // Facebook ID page then shows.
        GBHttpHelper.getInstance().facebookLoginRequest(fbLogin, "fb-778899", "fan@example.com");
        SdkHost.waitUntil(() -> host.results.size() > before);
        GBSdkAPI.getInstance().getFbID(main);
        Activity shown = SdkHost.follow(SdkHost.waitForStart(main, NortalioFBID.class));
        assertEquals("Facebook ID：fb-778899", message(shown));
        assertEquals("fb-778899", GBSdkAPI.getInstance().facebookID);
    }
}
