/*
 * Checks, one area per test, what the launched game activity sets up and what the Java side offers
 * Unity. The areas are the UnityPlayer package path and streaming assets, SDKMiddleware calls and
 * callbacks, a launch without the PathClassLoader, push plug-in calls, and AppUtils device
 * queries. setUp selects SDKInstanceNormal through the application meta-data before it launches
 * the game, and the update server runs for the length of each test.
 */
package com.sydatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.elvorix.common.LauncherHost;
import com.elvorix.resinject.reflect.FieldAccess;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.PluginMiddleware;
import com.elvorix.u3dplugins.SDKMiddleware;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import cn.jpush.android.api.JPushInterface;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import standin.UpdateServer;

/** The game activity, the SDK middleware and the plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {
    private UpdateServer server;
    private UnityMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before launchGame, so the launch reads SDKInstanceNormal; the Bundle is the live one
        // from GameHost.metaData.
        GameHost.metaData().putString("SDKInstance", "com.sydatix.SDKInstanceNormal");
        server = GameHost.startUpdateServer();
        activity = GameHost.launchGame();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gameStartInjectsTheGamePackageAndStartsTheMiddlewares() throws Exception {
        // mUnityPlayer is private to the activity, so it is read by reflection.
        UnityPlayer player = (UnityPlayer) FieldAccess.readField(activity, "mUnityPlayer", true);
        assertEquals(activity.getApplication().getPackageCodePath(), player.getPackagePath());
        // The comparison is byte for byte and includes the trailing newline, so any other encoding
        // or a missing newline fails.
        assertArrayEquals("{\"game\":\"jamgame\",\"build\":1}\n".getBytes("UTF-8"), AppUtils.loadFromStreamingAssets("bin/Data/settings.json"));
        assertTrue(Arrays.asList(AppUtils.listInStreamingAssets("bin/Data")).contains("settings.json"));
        assertTrue(AppUtils.existInStreamingAssets("bin/Data/settings.json"));
        assertFalse(AppUtils.existInStreamingAssets("bin/Data/missing.json"));
        // The SDK middleware and the voice engine must both hold this very activity instance.
        assertSame(activity, SDKMiddleware.getInstance().currentActivity());
        assertSame(activity, GCloudVoiceEngine.getInstance().getActivity());
    }

    @Test
    public void sdkMiddlewareReachesTheSdkAndSendsItsResultsToUnity() throws Exception {
        // Unity calls from its own thread; the SDK's work waits for the UI thread
        int[] answer = {-1};
        // The one-element array lets the lambda pass its int back. join guarantees that the write
        // is visible to the test thread before answer[0] is read.
        Thread unityThread = new Thread(() -> answer[0] = SDKMiddleware.initSDK("{}"));
        unityThread.start();
        unityThread.join();
        assertEquals(0, answer[0]);
        // initSDK has already returned 0, yet nothing has reached Unity: the result waits on the
        // main looper until it is idled.
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The first message goes to PlatformUtils, the callback object in use before
        // setUnityCallbackObject is called.
        assertArrayEquals(new String[]{"PlatformUtils", "OnInitSDKResult", "{\"result\":0}"}, UnityPlayer.messages.get(0));
        // With SDKInstanceNormal the channel is editor, and both pay type and login type are 0.
        assertEquals("{\"channelName\":\"editor\"}", SDKMiddleware.getSDKChannelInfo());
        assertEquals(0, SDKMiddleware.getSDKPayType());
        assertEquals(0, SDKMiddleware.getSDKLoginType());

        // Callbacks go to the object name set last, so the four results below all name GameRoot.
        SDKMiddleware.setUnityCallbackObject("GameRoot");
        SDKMiddleware.onLogin("{\"uid\":\"7\"}");
        SDKMiddleware.onPay("{\"result\":1}");
        SDKMiddleware.onLogout("{}");
        SDKMiddleware.onEmitGameEvent("{\"result\":0}");
        // After the idle the four results arrive in call order at indices 1 to 4, behind the init
        // result at 0, each with its JSON passed on unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"GameRoot", "OnLoginResult", "{\"uid\":\"7\"}"}, UnityPlayer.messages.get(1));
        assertEquals("OnPayResult", UnityPlayer.messages.get(2)[1]);
        assertEquals("OnLogoutResult", UnityPlayer.messages.get(3)[1]);
        assertEquals("OnEmitGameEventResult", UnityPlayer.messages.get(4)[1]);
        // Puts back PlatformUtils, so later code in the same process does not send to GameRoot.
        SDKMiddleware.setUnityCallbackObject("PlatformUtils");
    }

    @Test
    public void gameStartsUnityWhenTheGamePackageCannotBeInjected() throws Exception {
        // Robolectric's own class loader takes no native library path, so the injection fails
        UnityMainActivity game = Robolectric.buildActivity(UnityMainActivity.class, new Intent("com.android.main.jamgame")).setup().get();
        // A non-null player shows that onCreate carried on after the injection failed.
        assertNotNull(FieldAccess.readField(game, "mUnityPlayer", true));
        // currentActivity now returns this activity rather than the one from setUp, so the
        // middleware follows the latest activity created.
        assertSame(game, SDKMiddleware.getInstance().currentActivity());
    }

    @Test
    public void pluginCallsReachPushUnlessPluginsAreDisabled() {
        PluginMiddleware.jpushSetAlias("player-7");
        // The comma-separated string is split into two tags; they are compared as a set, so their
        // order does not matter.
        PluginMiddleware.jpushSetTags("vip,asia");
        // The id is passed as the string "42", but JPushInterface.notifications keys it as the
        // long 42L.
        PluginMiddleware.jpushAddLocalNotification("42", "體力已回滿", "energy", 1, 0);
        PluginMiddleware.jpushAddLocalNotification("43", "活動開始", "event", 1, 1);
        // Deleting 43 removes the notification added just before it, so only 42 remains.
        PluginMiddleware.jpushDeleteLocalNotification("43");
        // Idling the main looper first makes sure any work these calls posted there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("player-7", JPushInterface.alias);
        assertEquals(new LinkedHashSet<>(Arrays.asList("vip", "asia")), JPushInterface.tags);
        assertEquals("體力已回滿", JPushInterface.notifications.get(42L).getContent());
        assertFalse(JPushInterface.notifications.containsKey(43L));

        // While disable is true the alias call changes nothing. The static flag is reset before
        // the assert, so a failing assert cannot leave plug-ins disabled for other tests.
        PluginMiddleware.disable = true;
        PluginMiddleware.jpushSetAlias("other");
        shadowOf(Looper.getMainLooper()).idle();
        PluginMiddleware.disable = false;
        assertEquals("player-7", JPushInterface.alias);
    }

    @Test
    public void appUtilsAnswerFromTheDevice() throws Exception {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4,294,967,296 bytes (4 GiB), and 1L << 30 is 1 GiB. The long operand
        // matters, since int 4 << 30 would overflow to 0.
        info.totalMem = 4L << 30;
        info.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(info);
        assertEquals(4L << 30, AppUtils.getTotalMemory());
        assertEquals(1L << 30, AppUtils.getAvailMemory());
        // Process memory and free storage come from the host running the test, so they are only
        // checked to be positive.
        assertTrue(AppUtils.getAppMemory() > 0);
        assertTrue(AppUtils.getStorageAvailaleSize() > 0);
        assertEquals(am.getDeviceConfigurationInfo().reqGlEsVersion, AppUtils.getGLESVersion());

        // The broadcast carries level 57 and no EXTRA_SCALE, and AppUtils reports it as 0.57f.
        activity.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        assertEquals(0.57f, AppUtils.getBatteryLevel(), 0.0001f);

        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // false switches to manual mode at brightness 1. The following true restores 200 and
        // automatic mode, so the earlier values were kept in between.
        AppUtils.setScreenBrightness(false);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        AppUtils.setScreenBrightness(true);
        assertEquals(200, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        // Arguments pair up as key then value; the unpaired trailing "odd" is dropped, giving
        // {"id":7,"name":"劍士"}.
        String json = AppUtils.wrapToJson("id", 7, "name", "劍士", "odd");
        assertEquals("{\"id\":7,\"name\":\"劍士\"}", json);
        HashMap<String, Object> map = AppUtils.jsonToMap(json);
        // The number comes back as an Integer 7, which equals the boxed 7 in the assert.
        assertEquals(7, map.get("id"));
        // Text that is not JSON gives an empty map instead of an exception.
        assertTrue(AppUtils.jsonToMap("not json").isEmpty());

        File photo = new File(LauncherHost.tempDir("photos"), "shot.png");
        // The photo file is never written; only its path is passed on.
        AppUtils.flushPhotoAlbum(photo.getPath());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && ("file://" + photo.getPath()).equals(i.getDataString())));
    }
}
