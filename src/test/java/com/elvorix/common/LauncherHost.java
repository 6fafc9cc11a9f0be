/*
 * Shared helpers for the launcher tests: files and folders on disk, a launch that passes the
 * splash screen, and polling loops that alternate short real sleeps for background threads with
 * simulated looper time. waitUntil is the core. waitForDialog and waitForGameStart are conditions
 * run through it, and both read Robolectric's record of the latest dialog and of started
 * activities.
 */
package com.elvorix.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part in the launcher tests: what Android gives the app (the engine's libraries in
 * nativeLibraryDir), launching JamLaunchActivity and waiting on its background work.
 */
public final class LauncherHost {
    /**
     * Every update server in these tests binds this port on the local machine.
     */
    public static final int UPDATE_PORT = 8080;

    public static File tempDir(String name) throws IOException {
        // A new uniquely named folder on each call; nothing here deletes it.
        return Files.createTempDirectory(name).toFile();
    }

    public static void write(File file, byte[] data) throws IOException {
        // Parent folders are created first, so nested paths such as logic/2/data.apk can be
        // written in one call; an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Android sets nativeLibraryDir to the app's lib folder; here it holds the engine's stand-in files. */
    public static void giveNativeLibraries() throws IOException {
        File libs = tempDir("nativelibs");
        for (String name : new String[]{"libil2cpp.so", "libunity.so", "libmain.so"}) {
            write(new File(libs, name), ("stand-in " + name).getBytes("UTF-8"));
        }
        // Every later launch in the same test reads this folder from the application info.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
    }

    /** Launches the activity as Android does and runs through the two splash images. */
    public static JamLaunchActivity launchPastSplash() {
        ActivityController<JamLaunchActivity> controller = Robolectric.buildActivity(JamLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Five seconds of looper time covers both two-second splash images, so the launcher screen
        // is up when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return controller.get();
    }

    /** The launcher's tip text; "" before its screen is shown. */
    public static String tip(JamLaunchActivity activity) {
        // contentView stays null until the launcher screen replaces the splash.
        if (activity.contentView == null) {
            return "";
        }
        return ((android.widget.TextView) activity.resourceHelper.findViewByName(activity.contentView, "lblProgress")).getText().toString();
    }

    /** Idles the main looper, letting time pass, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Thirty seconds of real time, after which fail throws an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        // The first check runs only after all work already due has been run, without moving the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads real time, and the 50 ms idle then runs what they
            // posted plus any timers now due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static boolean dialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so it counts only while it is showing.
        return dialog != null && dialog.isShowing();
    }

    public static AlertDialog waitForDialog() throws Exception {
        waitUntil(LauncherHost::dialogShown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static Intent waitForGameStart(JamLaunchActivity activity) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is stored when first seen; the wait
        // also ends on a dialog so an error does not run into the timeout.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || dialogShown());
        if (started[0] == null) {
            // Puts the dialog's message into the failure, so the error shows up in the failure
            // text.
            fail("error dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        return started[0];
    }
}
