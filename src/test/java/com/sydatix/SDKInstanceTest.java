/*
 * Runs one end-to-end session against the SDK host and the update server. The game is launched as
 * the launcher would launch it, and the test then drives SDKMiddleware the way Unity calls it:
 * init result, login through the SDK's login page, role events, pay, logout and exit. After each
 * call it checks what Unity was sent. Each entry in UnityPlayer.messages is a string array: index
 * 1 is the Unity method name and index 2 the JSON payload.
 */
package com.sydatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.R;
import com.nortalio.sdk.SdkHost;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.elvorix.resinject.reflect.FieldAccess;
import com.elvorix.u3dplugins.SDKMiddleware;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.UpdateServer;

/** The game's SDK backend driven through SDKMiddleware as Unity drives it. */
@RunWith(RobolectricTestRunner.class)
public class SDKInstanceTest {
    private SdkHost host;
    private UpdateServer updateServer;
    private UnityMainActivity game;

    @Before
    public void setUp() throws Exception {
        host = SdkHost.start();
        SdkHost.keepUserAgree();
        updateServer = GameHost.startUpdateServer();
        game = GameHost.launchGame();
    }

    @After
    public void tearDown() throws Exception {
        // The update server binds the fixed LauncherHost.UPDATE_PORT, so it is stopped after every
        // test because the next setUp starts a new one on the same port.
        host.stop();
        updateServer.stop();
    }

    /**
     * Collects index 1 of every message in arrival order; a method sent twice appears twice.
     */
    private static List<String> unityMethods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            methods.add(message[1]);
        }
        return methods;
    }

    /**
     * Scans the whole list and keeps the last match, so a method sent twice yields its latest
     * message. If there is no match it returns null, and a caller's [2] then throws
     * NullPointerException.
     */
    private static String[] lastMessage(String method) {
        String[] found = null;
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(method)) {
                found = message;
            }
        }
        return found;
    }

    @Test
    public void unityDrivesTheSdkThroughTheMiddleware() throws Exception {
        // No initSDK call is made in this test, so the result awaited here comes from the game's
        // own start-up.
        SdkHost.waitUntil(() -> unityMethods().contains("OnInitSDKResult"));
        assertEquals("{\"result\":0}", lastMessage("OnInitSDKResult")[2]);
        // sdkInstance is a private field of the middleware, read by reflection and cast to
        // SDKInstance to reach accessToken.
        String token = ((SDKInstance) FieldAccess.readField(SDKMiddleware.getInstance(), "sdkInstance", true)).accessToken;
        // The non-empty check guards the log check below: every string contains the empty string,
        // so an empty token would make noneMatch fail on any log line.
        assertFalse(token.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
        // This test leaves the SDKInstance meta-data as the manifest gives it, and the channel
        // comes back as hk; UnityMainActivityTest overrides it and gets editor.
        assertEquals("{\"channelName\":\"hk\"}", SDKMiddleware.getSDKChannelInfo());

        SDKMiddleware.login("{}");
        // waitForStart returns the Intent the game started for NortalioLoginActivity, and follow
        // turns it into a live Activity whose fields can be filled.
        Activity page = SdkHost.follow(SdkHost.waitForStart(game, NortalioLoginActivity.class));
        ((EditText) page.findViewById(R.id.edit_account)).setText("unity-player");
        ((EditText) page.findViewById(R.id.edit_password)).setText("pw");
        page.findViewById(R.id.btn_register).performClick();
        // The login result reaches Unity asynchronously after the click, hence the wait before
        // reading it.
        SdkHost.waitUntil(() -> unityMethods().contains("OnLoginResult"));
        JSONObject login = new JSONObject(lastMessage("OnLoginResult")[2]);
        assertEquals(0, login.getInt("result"));
        // The uid and token handed to Unity must equal the ones held by the SDK's GBHttpHelper
        // singleton.
        assertEquals(com.nortalio.sdk.http.GBHttpHelper.getInstance().userId, login.getString("uid"));
        assertEquals(com.nortalio.sdk.http.GBHttpHelper.getInstance().accessToken, login.getString("token"));

        // Method 0 for server 3003 and role 9 must reach the SDK server as the single record "3003
        // 9 法師" (server id, role id, role name); roleLevel is not part of it.
        SDKMiddleware.emitGameEvent("{\"method\":0,\"roleId\":\"9\",\"roleName\":\"法師\",\"roleLevel\":\"5\",\"serverId\":\"3003\"}");
        // The event's request arrives at the server later, so the test polls until a record is
        // there.
        SdkHost.waitUntil(() -> !host.server.touches().isEmpty());
        assertEquals("3003 9 法師", host.server.touches().get(0));
        SDKMiddleware.emitGameEvent("{\"method\":1,\"roleId\":\"9\",\"roleName\":\"法師\",\"roleLevel\":\"16\",\"serverId\":\"3003\"}");
        SDKMiddleware.emitGameEvent("{\"method\":1,\"roleId\":\"9\",\"roleName\":\"法師\",\"roleLevel\":\"65\",\"serverId\":\"3003\"}");
        // Idling the main looper runs the work the two events posted, so both are handled before
        // AppEventsLogger.events is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The two level events differ only in roleLevel: 65 is logged as an achievement and 16 is
        // not.
        assertFalse(AppEventsLogger.events.contains("FBSDKAppEventNameAchievedLevel_16"));
        assertTrue(AppEventsLogger.events.contains("FBSDKAppEventNameAchievedLevel_65"));

        SDKMiddleware.pay("{\"serverId\":\"3003\",\"productId\":\"bwu_60_gold\",\"productName\":\"60 金幣\",\"amount\":\"60\","
                + "\"orderId\":\"G-1\",\"roleName\":\"法師\",\"EXT\":\"x\"}");
        // The product id from the pay JSON arrives as the sku extra of the intent that starts the
        // SDK's pay activity.
        assertEquals("bwu_60_gold", SdkHost.waitForStart(game, NortalioPayActivity.class).getStringExtra("sku"));

        SDKMiddleware.logout("sdkExit");
        shadowOf(Looper.getMainLooper()).idle();
        // logout with sdkExit sends nothing to Unity by itself, even after the looper is drained.
        assertFalse(unityMethods().contains("OnLogoutResult"));
        SDKMiddleware.didExitSDK("{}");
        shadowOf(Looper.getMainLooper()).idle();
        // OnLogoutResult with result 0 appears only once didExitSDK has been called and the main
        // looper idled.
        assertEquals("{\"result\":0}", lastMessage("OnLogoutResult")[2]);

        // The back key is consumed, since onKeyDown returns true, and it brings up a confirmation
        // dialog whose message is checked next.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("是否退出遊戲？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
