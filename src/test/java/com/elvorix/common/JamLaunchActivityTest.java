/*
 * Runs JamLaunchActivity under Robolectric against a local HTTP server on LauncherHost.UPDATE_PORT
 * and checks its screens and outcomes. It covers the splash sequence, the no-network dialog and
 * its retry, the game start when the served list has no assets, and the error dialogs when the
 * server is absent or answers with text that is not a logic list. Each test creates at most one
 * server, and tearDown stops whichever one exists so the port is free for the next test.
 */
package com.elvorix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;
import com.sydatix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.UpdateServer;

/** Splash, configuration, version check and game start. */
@RunWith(RobolectricTestRunner.class)
public class JamLaunchActivityTest {
    /**
     * At most one of these is set per test; both bind UPDATE_PORT.
     */
    private UpdateServer updateServer;
    private HttpServer junkServer;

    @Before
    public void setUp() throws Exception {
        // Gives each test a fresh nativeLibraryDir before any launch.
        LauncherHost.giveNativeLibraries();
    }

    @After
    public void tearDown() {
        if (updateServer != null) updateServer.stop();
        if (junkServer != null) junkServer.stop(0);
    }

    /**
     * The file name follows lvlVersion, but the content always says version 1 and lists no assets,
     * so the launcher finds nothing to download.
     */
    private void serveVersion(int lvlVersion) throws Exception {
        File root = LauncherHost.tempDir("update");
        LauncherHost.write(new File(root, "logic/" + lvlVersion + ".lvl"), "<LogicAssets version=\"1\"/>".getBytes("UTF-8"));
        updateServer = new UpdateServer(root, LauncherHost.UPDATE_PORT);
    }

    private static String progressText(JamLaunchActivity activity) {
        return ((TextView) activity.resourceHelper.findViewByName(activity.contentView, "lblProgress")).getText().toString();
    }

    private static int shownSplash(JamLaunchActivity activity) {
        // Depends on the splash layout: the content view's first child holds a ViewSwitcher whose
        // current ImageView shows the splash; the result is the drawable's resource id.
        ViewGroup splash = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewSwitcher switcher = (ViewSwitcher) splash.getChildAt(0);
        return shadowOf(((ImageView) switcher.getCurrentView()).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsSplashImagesInTurnThenTheLauncherScreen() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // A server that holds every request open until answer is counted down, so the launcher
        // stays on its version-download tip while the screen is checked.
        junkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LauncherHost.UPDATE_PORT), 0);
        junkServer.createContext("/", ex -> {
            try {
                answer.await(); // the version request stays open while the screen is checked
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        junkServer.start();
        JamLaunchActivity activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        assertEquals(R.drawable.splash_0, shownSplash(activity));
        // Each splash image lasts 2000 ms: splash_0 after setup, splash_1 after 2 s, and the
        // launcher screen after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(R.drawable.splash_1, shownSplash(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertNotNull(activity.contentView);
        // The version request is still pending, so the tip is still TIP_DL_VERS.
        assertEquals(activity.resourceHelper.getString("TIP_DL_VERS"), progressText(activity));
        assertNotNull(activity.resourceHelper.findViewByName(activity.contentView, "my_progress"));
        // Releases the held request so the handler answers 503 and its thread can end before
        // tearDown stops the server.
        answer.countDown();
    }

    @Test
    public void noNetworkShowsTheDialogAndRetryChecksAgain() throws Exception {
        serveVersion(1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back before the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        JamLaunchActivity activity = LauncherHost.launchPastSplash();

        AlertDialog dialog = LauncherHost.waitForDialog();
        assertEquals("Invalid Network, Check system setting please !", shadowOf(dialog).getMessage());
        // The network must be restored before the negative button is clicked, or the recheck would
        // show the dialog again.
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent started = LauncherHost.waitForGameStart(activity);
        assertEquals("com.android.main.jamgame", started.getAction());
    }

    @Test
    public void upToDateStartsTheGameActivityAndCloses() throws Exception {
        serveVersion(1);
        JamLaunchActivity activity = LauncherHost.launchPastSplash();

        Intent started = LauncherHost.waitForGameStart(activity);
        assertEquals("com.android.main.jamgame", started.getAction());
        // The game intent is aimed at the app's own package.
        assertEquals(activity.getPackageName(), started.getPackage());
        assertTrue(activity.isFinishing());
        assertEquals(activity.resourceHelper.getString("TIP_GAMEING"), progressText(activity));
    }

    /**
     * An error dialog offers only QUIT: the negative button is hidden, and the tip shows the same
     * error text as the dialog.
     */
    private void assertErrorDialog(String errName) throws Exception {
        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        AlertDialog dialog = LauncherHost.waitForDialog();
        String text = activity.resourceHelper.getString(errName);
        assertEquals(text, shadowOf(dialog).getMessage());
        assertEquals(activity.resourceHelper.getString("QUIT"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        assertEquals(text, progressText(activity));
    }

    @Test
    public void versionServerDownShowsTheDownloadError() throws Exception {
        // No server is started, so the connection to the port fails and the version download
        // reports ERR_DL_VERS_CFG.
        assertErrorDialog("ERR_DL_VERS_CFG");
    }

    @Test
    public void versionServerAnsweringBadJsonShowsTheParseError() throws Exception {
        // Answers 200 with an HTML body: the download succeeds, but the body cannot be parsed as a
        // version list.
        junkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LauncherHost.UPDATE_PORT), 0);
        junkServer.createContext("/", ex -> {
            byte[] body = "<html>maintenance</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        junkServer.start();
        assertErrorDialog("ERR_PARSE_REMOUTE_VERS_CFG");
    }
}
