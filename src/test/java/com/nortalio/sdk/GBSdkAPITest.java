/*
 * Drives the SDK's public API through GBSdkAPI and GBHttpHelper from a MainAc activity. It checks
 * what reaches the SdkServer, the results handed to the registered SdkHost callback, toasts,
 * dialogs, float windows, and the AppsFlyer and Facebook event lists. Every test starts from
 * SdkHost.start(), which clears the SDK's static instances, so tokens and login flags never carry
 * over between tests. Most tests first init and often register an account, because the other calls
 * refuse or fail without that. Network answers arrive asynchronously, so any assertion on them
 * first waits through SdkHost.waitUntil or on a list filled by into().
 */
package com.nortalio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.other.GBGooglePlay;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowManager;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;
import com.nortalio.sdk.util.ShareFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The SDK core against the sign-in server stand-in, with MainAc as the game. */
@RunWith(RobolectricTestRunner.class)
public class GBSdkAPITest {
    /**
     * Receives every SDK callback result in arrival order; last() gives the newest.
     */
    private SdkHost host;
    private MainAc main;

    @Before
    public void setUp() throws Exception {
        // start() runs before MainAc is built, so the static SDK state is cleared and this host
        // registered as the callback before the activity exists.
        host = SdkHost.start();
        main = Robolectric.buildActivity(MainAc.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels queued requests and stops the server, so no late answer reaches the next test.
        host.stop();
    }

    private static String text(int id, android.app.Activity activity) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Leaves the SDK initialised and logged in under a new account. A non-zero last code means
     * registration failed, and every later step would then run logged out.
     */
    private void initAndRegister(String name) throws Exception {
        host.init(main);
        host.register(main, name, "secret1");
        assertEquals(0, host.last().getCode());
    }

    /**
     * Waits until the list holds something and returns its first entry, so any later result added
     * to the same list is ignored.
     */
    private static Result waitFor(List<Result> results) throws Exception {
        SdkHost.waitUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Adapts a list to IGBCallback. A response goes in unchanged, and an exception becomes a
     * Result with code -99 and the exception's text, so a test can wait on one list for either
     * outcome.
     */
    private static IGBCallback into(List<Result> results) {
        return new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                results.add(result);
            }

            @Override
            public void onError(Exception e) {
                Result failed = new Result();
                failed.setCode(-99);
                failed.setMessage(e.toString());
                results.add(failed);
            }
        };
    }

    @Test
    public void initReadsTheGameInfoAndGivesTheToken() throws Exception {
        main.findViewById(R.id.btn_init).performClick();
        SdkHost.keepUserAgree();
        SdkHost.waitUntil(() -> host.last() != null);

        // The INIT result carries the token that GBHttpHelper keeps and that MainAc writes into
        // txtContent, so all three must be equal.
        InitResult init = (InitResult) host.last();
        assertEquals(GBConstants.GBCallbackType.INIT, init.getType());
        assertEquals(0, init.getCode());
        assertEquals(init.getAccessAoken(), GBHttpHelper.getInstance().accessToken);
        assertEquals(init.getAccessAoken(), text(R.id.txtContent, main));
        assertEquals("http://api.portal-a.example/notice/KWU", GBHttpHelper.getInstance().noticeUrl);
        assertTrue(GBHttpHelper.getInstance().isInit);
        // Init also sets the AppsFlyer key, which is read here from a static field of
        // AppsFlyerLib.
        assertEquals("jamgame-dev-key", AppsFlyerLib.appsFlyerKey);
    }

    @Test
    public void newerAppVersionShowsTheUpdateDialog() throws Exception {
        // With the server reporting current version 2, newer than the app's, init shows the update
        // dialog instead of completing. The positive button starts GBGooglePlay, and no INIT
        // result is given.
        host.server.setCurrentVersion(2);
        GBSdkAPI.getInstance().init(main, "YOUR_APP_ID", "YOUR_APP_KEY", "KWU", "", 0);
        SdkHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否更新最新版本", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click left on the main looper before the started activity is
        // looked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(SdkHost.waitForStart(main, GBGooglePlay.class));
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void initWithoutNetworkGivesCode2() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, init reports INIT code 2 and toasts the network-not-available
        // string.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.init(main);
        assertEquals(GBConstants.GBCallbackType.INIT, host.last().getType());
        assertEquals(2, host.last().getCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gb_net_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initWithTheServerDownOffersARetry() throws Exception {
        // With the server stopped, the init request fails, so a retry dialog appears and isInit
        // stays false.
        host.server.stop();
        SdkHost.keepUserAgree();
        GBSdkAPI.getInstance().init(main, "YOUR_APP_ID", "YOUR_APP_KEY", "KWU", "", 0);
        SdkHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("網路異常，請檢查網路狀態", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(GBHttpHelper.getInstance().isInit);
        // Puts a running server in place of the stopped one, so tearDown's host.stop() has a live
        // server to stop.
        host.server = new standin.SdkServer(System.getProperty("javax.net.ssl.trustStore"), "changeit");
    }

    @Test
    public void logoutClearsTheAccountAndRemovesTheFloatWindows() throws Exception {
        initAndRegister("logout-user");
        // showFloatView2 adds one window, the small one. logout must then remove every float
        // window, clear the stored user name and the login flag, and report LOGOUT with code 0.
        GBSdkAPI.getInstance().showFloatView2(main);
        assertEquals(1, SdkHost.windows(main).size());

        GBSdkAPI.getInstance().logout();
        assertEquals(GBConstants.GBCallbackType.LOGOUT, host.last().getType());
        assertEquals(0, host.last().getCode());
        assertEquals("", ShareFileUtil.getSingleString(main, "user_name"));
        assertFalse(GBHttpHelper.getInstance().isLogin);
        assertTrue(SdkHost.windows(main).isEmpty());
    }

    /**
     * Role id 7 and level 12 are fixed; the tests vary only the name and the server id.
     */
    private static GBStatisticsParames role(String name, String serverId) {
        GBStatisticsParames params = new GBStatisticsParames();
        params.setRoleName(name);
        params.setRoleId("7");
        params.setServerId(serverId);
        params.setRoleLevel("12");
        return params;
    }

    @Test
    public void roleEventsNeedALoginThenReachTheServerAndTheTrackers() throws Exception {
        host.init(main);
        // Before any login, doEnterGame only shows the login-first toast and sends nothing to the
        // server.
        GBSdkAPI.getInstance().doEnterGame(role("劍士", "1001"));
        assertEquals(main.getString(R.string.nortalio_login_first), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.touches().isEmpty());

        host.register(main, "role-user", "secret1");
        GBSdkAPI.getInstance().doEnterGame(role("劍士", "1001"));
        SdkHost.waitUntil(() -> !host.server.touches().isEmpty());
        // The server records each enter-game call as server id, role id and role name joined by
        // spaces, and GBSdkAPI and GBHttpHelper keep the name and server id.
        assertEquals("1001 7 劍士", host.server.touches().get(0));
        assertEquals("劍士", GBSdkAPI.getInstance().roleName);
        assertEquals("1001", GBHttpHelper.getInstance().enterGameServerId);

        // An empty role name is refused with a toast.
        GBSdkAPI.getInstance().doEnterGame(role("", "1001"));
        assertEquals(main.getString(R.string.nortalio_role_name_error), ShadowToast.getTextOfLatestToast());

        // The tracker calls are checked in the static event lists of AppEventsLogger and
        // AppsFlyerLib. AppsFlyer entries are arrays with the event name first, and the level is
        // appended to the event name, so 60 gives the _60 events.
        GBSdkAPI.getInstance().logCreateRoleEvent();
        GBSdkAPI.getInstance().logAchievedLevelEvent("60");
        assertTrue(AppEventsLogger.events.contains("FBSDKAppEventNameCreateRole"));
        assertTrue(AppEventsLogger.events.contains("FBSDKAppEventNameAchievedLevel_60"));
        List<Object> names = new ArrayList<>();
        for (Object[] event : AppsFlyerLib.events) {
            names.add(event[0]);
        }
        assertTrue(names.contains("af_creat_role"));
        assertTrue(names.contains("af_level_achieved_60"));
        assertTrue(names.contains("af_first_user_type_normal"));
    }

    /**
     * A down event and, 50 ms later, an up event moved by 2 and 1 pixels. The float window still
     * counts this as a tap, as the menu toggling below shows.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 102, 101, 0));
    }

    @Test
    public void floatWindowOpensAndClosesItsMenu() throws Exception {
        initAndRegister("float-user");
        GBSdkAPI.getInstance().showFloatView2(main);
        View small = SdkHost.windows(main).get(0);
        // The small window's y before the menu opens; the test later checks the window returns to
        // this height after the menu closes.
        int y = ((WindowManager.LayoutParams) small.getLayoutParams()).y;

        // Each tap on the small window toggles the menu. While shown, the menu is the second float
        // window.
        tap(small);
        assertTrue(FloatWindowManager.isOpenShow());
        FloatWindowOpen menu = (FloatWindowOpen) SdkHost.windows(main).get(1);
        assertEquals("float-user", ((TextView) menu.findViewById(R.id.txt_float_user_name)).getText().toString());
        tap(small);
        assertFalse(FloatWindowManager.isOpenShow());
        assertEquals(1, SdkHost.windows(main).size());
        // Five seconds of looper time let any delayed repositioning of the small window run before
        // its y is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // docked again at the height it had before the menu opened
        assertEquals(y, ((WindowManager.LayoutParams) small.getLayoutParams()).y);

        tap(small);
        // Hiding asks for confirmation first. Only the dialog's positive button removes both
        // windows.
        SdkHost.windows(main).get(1).findViewById(R.id.btn_hide_window).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(SdkHost.windows(main).isEmpty());

        GBSdkAPI.getInstance().showFloatView2(main);
        tap(SdkHost.windows(main).get(0));
        // The menu's logout button removes the windows and reports LOGOUT, just like
        // GBSdkAPI.logout().
        SdkHost.windows(main).get(1).findViewById(R.id.btn_float_logout).performClick();
        assertTrue(SdkHost.windows(main).isEmpty());
        assertEquals(GBConstants.GBCallbackType.LOGOUT, host.last().getType());

        GBSdkAPI.getInstance().showFloatView2(main);
        // hideFloatView removes the small window shown just before.
        GBSdkAPI.getInstance().hideFloatView(main);
        assertTrue(SdkHost.windows(main).isEmpty());
    }

    @Test
    public void mainAcButtonsAreRefusedBeforeInitThenWork() throws Exception {
        // Before init, each of these buttons only toasts the not-initialised message.
        for (int id : new int[]{R.id.btn_login, R.id.btn_google_pay, R.id.btn_in_game, R.id.btn_create_role, R.id.btn_role_level}) {
            main.findViewById(id).performClick();
            assertEquals("尚未初始化", ShadowToast.getTextOfLatestToast());
        }
        SdkHost.keepUserAgree();
        main.findViewById(R.id.btn_init).performClick();
        SdkHost.waitUntil(() -> host.last() != null);

        main.findViewById(R.id.btn_in_game).performClick();
        assertEquals(main.getString(R.string.nortalio_login_first), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_login).performClick();
        // When nobody is logged in, the login button starts the login activity with login_key
        // "login". Once logged in, the same button only toasts.
        assertEquals("login", SdkHost.waitForStart(main, NortalioLoginActivity.class).getStringExtra("login_key"));

        host.register(main, "main-user", "secret1");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals("會員已登入", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_in_game).performClick();
        SdkHost.waitUntil(() -> !host.server.touches().isEmpty());
        // MainAc's enter-game button sends its own fixed role: server 1001, role id 1, name test1.
        assertEquals("1001 1 test1", host.server.touches().get(0));
        main.findViewById(R.id.btn_create_role).performClick();
        main.findViewById(R.id.btn_role_level).performClick();
        // MainAc's level button logs level 3, which shows up as the _3 Facebook event.
        assertTrue(AppEventsLogger.events.contains("FBSDKAppEventNameAchievedLevel_3"));
        main.findViewById(R.id.btn_google_pay).performClick();
        // MainAc's pay button starts the pay activity for bwu_60_gold.
        assertEquals("bwu_60_gold", SdkHost.waitForStart(main, NortalioPayActivity.class).getStringExtra("sku"));
    }

    @Test
    public void permissionsDialogsAndVersion() throws Exception {
        String[] wanted = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};
        // INTERNET is already granted, so only READ_PHONE_STATE may be requested. Nothing is
        // requested until the explanation dialog's positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        GBSdkAPI.getInstance().appleSelfPermission(main, wanted, "遊戲需要讀取手機狀態");
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("遊戲需要讀取手機狀態", shadowOf(explain).getMessage());
        assertNull(shadowOf(main).getLastRequestedPermission());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // reset clears the previous dialog, so any new one would show; the second call shows none.
        ShadowAlertDialog.reset();
        GBSdkAPI.getInstance().appleSelfPermission(main, wanted, "遊戲需要讀取手機狀態");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GBSdkAPI.getInstance().showExitDialog(main);
        assertEquals("是否退出遊戲？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        GBSdkAPI.getInstance().getSDKVersion(main);
        assertEquals("SDK 版本 1.0.0", ShadowToast.getTextOfLatestToast());

        host.init(main);
        // gbAppsFlyer exists once init has run. The event list is cleared so that indices 0 to 2
        // belong to the three calls below.
        AppsFlyerLib.events.clear();
        GBSdkAPI.getInstance().gbAppsFlyer.doGBPurchase("bwu_60_gold", 60);
        GBSdkAPI.getInstance().gbAppsFlyer.doGBFirstPurchase5000();
        assertEquals("af_purchase", AppsFlyerLib.events.get(0)[0]);
        // doGBPurchase records the amount, 60, as af_revenue in TWD. doTjPay, even with empty
        // params, also logs af_purchase, with GooglePay as the content type.
        assertEquals(60, ((Map<?, ?>) AppsFlyerLib.events.get(0)[1]).get("af_revenue"));
        assertEquals("TWD", ((Map<?, ?>) AppsFlyerLib.events.get(0)[1]).get("af_currency"));
        assertEquals("af_purchase_5000", AppsFlyerLib.events.get(1)[0]);
        GBSdkAPI.getInstance().gbAppsFlyer.doTjPay(new GBStatisticsParames());
        assertEquals("af_purchase", AppsFlyerLib.events.get(2)[0]);
        assertEquals("GooglePay", ((Map<?, ?>) AppsFlyerLib.events.get(2)[1]).get("af_content_type"));
    }

    /** The pay Bundle as GBSdkAPI.pay hands it on, the role fields added. */
    private static Bundle payBundle() {
        Bundle pay = new Bundle();
        pay.putString("sku", "bwu_60_gold");
        pay.putString("serverId", "2002");
        pay.putString("roleName", "劍士");
        pay.putString("roleLevel", "12");
        pay.putString("payextinfo", "ext");
        return pay;
    }

    @Test
    public void httpHelperRequestsReachTheServerAndHandBackItsAnswers() throws Exception {
        initAndRegister("http-user");
        GBHttpHelper http = GBHttpHelper.getInstance();

        // A successful refreshTokenRequest reports code 0 and replaces the access token.
        String oldToken = http.accessToken;
        List<Result> refreshed = new ArrayList<>();
        http.refreshTokenRequest(into(refreshed));
        assertEquals(0, waitFor(refreshed).getCode());
        assertFalse(oldToken.equals(http.accessToken));

        List<Result> info = new ArrayList<>();
        http.readInfoRequest(main, into(info));
        // readInfoRequest returns the notice URL in the message. agreeBookRequest with 2 returns
        // the second agreement text, the one AgreeActivity shows as its second book.
        assertEquals("http://api.portal-a.example/notice/KWU", waitFor(info).getMessage());
        List<Result> book = new ArrayList<>();
        http.agreeBookRequest(main, 2, into(book));
        assertTrue(waitFor(book).getMessage().startsWith("隱私權政策"));

        // These three requests give no callback, so the test waits on their side effects: fansUrl
        // being set, the private isShowNotice field reading 1, and one touch recorded by the
        // server.
        http.getFansUrl();
        SdkHost.waitUntil(() -> "http://api.portal-a.example/fans/KWU".equals(http.fansUrl));
        http.checkNewsRequest();
        SdkHost.waitUntil(() -> Integer.valueOf(1).equals(com.elvorix.resinject.reflect.FieldAccess.readField(http, "isShowNotice", true)));
        http.pushServerIdRequest("2002");
        SdkHost.waitUntil(() -> host.server.touches().size() == 1);

        List<Result> order = new ArrayList<>();
        http.getGooglePlayOrderIdRequest(payBundle(), into(order));
        assertEquals(0, waitFor(order).getCode());
        // A successful order request stores the server's order id, which starts with NO, in the
        // PayResult singleton.
        String orderId = PayResult.getInStance().getNortalioOrderId();
        assertTrue(orderId.startsWith("NO"));

        // verifyOrder uses the purchase kept here together with the order id above, and the server
        // answers with the price 60.
        SdkHost.keepPurchase(main, "GPA.1", "bwu_60_gold");
        List<Result> verified = new ArrayList<>();
        GBSdkAPI.getInstance().verifyOrder(into(verified));
        assertEquals(0, waitFor(verified).getCode());
        assertEquals(60, verified.get(0).getPrice());
    }

    @Test
    public void verifyRetriesOnEmptyAnswersThenReportsTheFailure() throws Exception {
        initAndRegister("verify-user");
        SdkHost.keepPurchase(main, "GPA.2", "bwu_60_gold");
        // no order was asked for, so the server knows none and answers empty
        List<Result> verified = new ArrayList<>();
        GBSdkAPI.getInstance().verifyOrder(into(verified));
        Result result = waitFor(verified);

        // The first empty answer is not reported. Code 2 and the empty-answer message reach the
        // callback only once countOfVerifyOrder has reached 4, together with a dialog titled with
        // that message.
        assertEquals(2, result.getCode());
        assertEquals("api回傳空值", result.getMessage());
        assertEquals(4, GBSdkAPI.getInstance().countOfVerifyOrder);
        assertEquals("儲值失敗(api回傳空值)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void requestsReportServerErrorsAndBadAnswers() throws Exception {
        initAndRegister("error-user");
        GBHttpHelper http = GBHttpHelper.getInstance();
        List<Result> info = new ArrayList<>();
        GBSdkAPI.getInstance().target = 1; // a domain the stand-in does not serve
        http.readInfoRequest(main, into(info));
        // The request to the unserved domain fails, so into() records -99.
        assertEquals(-99, waitFor(info).getCode());
        GBSdkAPI.getInstance().target = 0;

        // The server answers a refresh token it does not know with no token. The looper is idled
        // so that any callback would already have run.
        http.refreshToken = "not-a-refresh-token";
        List<Result> refreshed = new ArrayList<>();
        http.refreshTokenRequest(into(refreshed));
        Thread.sleep(300); // the server's answer has come; an answer without a token calls nothing back
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(refreshed.isEmpty());

        host.server.refuseWith(500); // an error answer whose VolleyError has no message
        List<Result> refused = new ArrayList<>();
        http.getGooglePlayOrderIdRequest(payBundle(), into(refused));
        // An error answer with no message makes the order request report -1.
        assertEquals(-1, waitFor(refused).getCode());
        // 0 ends the refusal, so the server answers normally again.
        host.server.refuseWith(0);

        // With tokens the server does not know, it answers the order request without an orderId.
        http.loginAccessToken = "unknown";
        http.accessToken = "unknown";
        List<Result> order = new ArrayList<>();
        http.getGooglePlayOrderIdRequest(payBundle(), into(order)); // answered without an orderId
        assertEquals(2, waitFor(order).getCode());
    }
}
