/*
 * Shared test support for the SDK tests. start() clears the static state that GBSdkAPI,
 * GBHttpHelper, GBAppsFlyer, FloatWindowManager and BaseFragment keep, then registers the new host
 * as the SDK callback, so every reported result lands in results in arrival order. The other
 * helpers run common flows (agreement, init, registration), build the activities the SDK asked to
 * start, find the float windows and wait for asynchronous work. stop() cancels the network queue
 * before stopping the server.
 */
package com.nortalio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.elvorix.common.LauncherHost;
import com.elvorix.resinject.reflect.FieldAccess;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBAppsFlyer;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.http.GBInternetEngine;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowManager;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowOpen;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowSmall;
import com.nortalio.sdk.util.ShareFileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.SdkServer;

/**
 * The host's part in the SDK tests: a fresh process state (the SDK keeps it in singletons), the
 * sign-in server stand-in, and waiting on the SDK's network work.
 */
public final class SdkHost implements IGBCallback {
    /**
     * init, register and the tests record its size before an action and wait for it to grow past
     * that count.
     */
    public final List<Result> results = new ArrayList<Result>();
    public final List<Exception> errors = new ArrayList<Exception>();
    public SdkServer server;

    /** What a new process has: no SDK state, a server, overlay permission granted. */
    public static SdkHost start() throws Exception {
        // Sets each class's static instance field to null, so no object from an earlier test
        // survives. mListeners gets a new empty list, which drops callbacks registered by earlier
        // tests.
        for (Class<?> c : new Class<?>[]{GBSdkAPI.class, GBHttpHelper.class, GBAppsFlyer.class}) {
            setStatic(c, "instance", null);
        }
        ArrayList<?> listeners = new ArrayList<Object>();
        setStatic(GBSdkAPI.class, "mListeners", listeners);
        setStatic(FloatWindowManager.class, "smallWindow", null);
        setStatic(FloatWindowManager.class, "bigWindow", null);
        // Zeroing lastClickTime keeps the first click in this test from being compared with a
        // click from the previous test.
        setStatic(BaseFragment.class, "lastClickTime", 0L);
        // Overlay permission is granted so the SDK's float windows can be added.
        ShadowSettings.setCanDrawOverlays(true);
        SdkHost host = new SdkHost();
        // The server is given the trust store path the JVM was started with, and that store's
        // password.
        host.server = new SdkServer(System.getProperty("javax.net.ssl.trustStore"), "changeit");
        // From here on, every SDK result reaches onResponse.
        GBSdkAPI.getInstance().registeredCallback(host);
        return host;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Ends the process: requests still under way (logout, for one, reruns init) are cancelled, so
     * that no answer reaches the next test's listeners.
     */
    public void stop() throws Exception {
        Field instance = GBInternetEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object engine = instance.get(null);
        // An engine that was never created has no queue to cancel. queue is a private field and is
        // read reflectively.
        if (engine != null) {
            RequestQueue queue = (RequestQueue) FieldAccess.readField(engine, "queue", true);
            queue.cancelAll(request -> true);
            queue.stop();
        }
        server.stop();
    }

    @Override
    public synchronized void onResponse(Result result) {
        results.add(result);
    }

    @Override
    public synchronized void onError(Exception e) {
        errors.add(e);
    }

    public synchronized Result last() {
        // Returns null when no result has come yet; tests poll on that.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** Idles the main looper, letting time pass, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        LauncherHost.waitUntil(condition);
    }

    public static void keepUserAgree() {
        // commit writes synchronously, so an init called straight afterwards reads the flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit().putBoolean("user_agree", true).commit();
    }

    /** Keeps a Google Play purchase and its signature as the pay page keeps them for verifyOrder. */
    public static void keepPurchase(Context context, String orderId, String productId) {
        Map<String, String> kept = new HashMap<>();
        // The key " purchase", leading space included, and datasign are the same keys
        // SdkScreensTest reads back after a real payment. orderId and productId go into a small
        // JSON object.
        kept.put(" purchase", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}");
        kept.put("datasign", "c2lnbmF0dXJl");
        ShareFileUtil.setSharePreference(context, kept);
    }

    /** Initialises the SDK as MainAc and SDKInstance do, the agreement already accepted. */
    public void init(Activity activity) throws Exception {
        keepUserAgree();
        // The count taken before the call makes the wait end on the result of this init, not on an
        // earlier one.
        int before = results.size();
        GBSdkAPI.getInstance().init(activity, "YOUR_APP_ID", "YOUR_APP_KEY", "KWU", "", 0);
        waitUntil(() -> results.size() > before);
    }

    /** Starts the activity an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name an explicit
        // activity. The built activity receives the intent as its own.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Registers an account on the SDK's login page and waits for the LOGIN result. */
    public void register(Activity activity, String name, String password) throws Exception {
        // With nobody logged in, login() starts the login activity. Robolectric only records that
        // start, so the activity is built here through follow.
        GBSdkAPI.getInstance().login();
        Activity login = follow(waitForStart(activity, NortalioLoginActivity.class));
        ((android.widget.EditText) login.findViewById(R.id.edit_account)).setText(name);
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText(password);
        int before = results.size();
        login.findViewById(R.id.btn_register).performClick();
        waitUntil(() -> results.size() > before);
        // Consumes every other recorded start, such as the welcome page, so the next waitForStart
        // sees only later starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the welcome page, shown and closed on its own
        }
    }

    /** The float windows shown, the small one first. */
    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<View>();
        // Reads every view Robolectric recorded as added to the window manager and keeps only
        // float windows, in the order they were added.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof FloatWindowSmall || view instanceof FloatWindowOpen) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** Waits for the next started activity of that class, passing over the others started before it. */
    public static Intent waitForStart(Activity activity, Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand the matching intent back.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Every intent read here is consumed, including those for other classes, so a later
            // waitForStart for one of them will not find it.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
