/*
 * Drives the launcher and the SDK under Robolectric and reports what happens on screen, without
 * asserting. The launcher test serves a version 2 logic list and launches once to download it
 * whole. It then serves version 3 with a bsdiff patch for data.apk, launches again, compares the
 * kept bytes, starts the game activity and accepts the agreement page. The sdk test clicks through
 * MainAc's init and login buttons into the login and welcome pages. Both tests share runLauncher
 * and screenshot, and screenshot idles the main looper before it draws.
 */
package com.sydatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvorix.common.JamLaunchActivity;
import com.elvorix.common.LauncherHost;
import com.elvorix.download.ResourceInjector;
import com.nortalio.sdk.MainAc;
import com.nortalio.sdk.SdkHost;
import com.nortalio.sdk.usersystem.AgreeActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import standin.UpdateServer;

/**
 * Starts the app here the way Android starts it, with Robolectric as its host. It does the host's
 * part only: the stand-in servers, the update data, the engine's libraries in nativeLibraryDir and
 * a PathClassLoader. It prints what each screen shows and saves a screenshot of each in
 * target/start/. Run by the README's start commands, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Relative to the working directory the run starts in.
     */
    private static final File OUT = new File("target/start");

    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs pending main-thread work first, so layout and posted updates are in the view before
        // it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Created here because this is the first screenshot of every run.
        OUT.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  [screenshot] target/start/" + name + ".png");
    }

    private static void screenshot(AlertDialog dialog, String name) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  [screenshot] target/start/" + name + ".png");
    }

    private static void write(File file, byte[] data) throws Exception {
        LauncherHost.write(file, data);
    }

    /**
     * Builds one logic-list entry whose size and md5 are read from the file on disk, so the entry
     * always matches the bytes the server hands out.
     */
    private static String asset(String name, File file, int version) throws Exception {
        return "<asset name=\"" + name + "\" size=\"" + file.length() + "\" md5=\"" + com.elvorix.download.FileUtils.fileMd5(file)
                + "\" version=\"" + version + "\"/>";
    }

    /** Runs the launcher until it starts the game, printing each tip and dialog; returns the game intent. */
    private static android.content.Intent runLauncher(String name) throws Exception {
        System.out.println("== JamLaunchActivity (" + name + ")");
        JamLaunchActivity launcher = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        screenshot(launcher, name + "-splash");
        String shown = "";
        android.content.Intent game = null;
        // Sixty seconds of real time, because the download threads run in real time while the
        // looper clock is simulated.
        long end = System.currentTimeMillis() + 60000;
        while (game == null && System.currentTimeMillis() < end) {
            // Each turn advances the looper clock by 50 ms so the splash timers fire, and
            // Thread.sleep below gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String text = LauncherHost.tip(launcher);
            if (!text.equals(shown)) {
                // tip returns "" until the launcher screen exists, so the first change of tip
                // marks the moment that screen appears, and it is captured once.
                if (shown.isEmpty()) {
                    screenshot(launcher, name + "-launcher-screen");
                }
                System.out.println("  tip: " + text);
                shown = text;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog waits for the user, so the run ends there with null instead of waiting out
            // the time limit.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
                screenshot(launcher, name + "-dialog");
                return null;
            }
            // getNextStartedActivity consumes the recorded intent, so the result is kept in game
            // and the loop stops.
            game = shadowOf(launcher).getNextStartedActivity();
            Thread.sleep(10);
        }
        screenshot(launcher, name + "-launcher");
        System.out.println("  started: " + game.getAction());
        return game;
    }

    @Test
    public void launcher() throws Exception {
        SdkHost sdk = SdkHost.start();
        File root = LauncherHost.tempDir("update");
        // 300 KiB of random bytes from seed 1, so every run serves the same data and builds the
        // same patch.
        byte[] data = new byte[300 * 1024];
        new Random(1).nextBytes(data);
        // The library name carries the ABI that ResourceInjector reports for this host.
        String lib = "libgame-" + ResourceInjector.getCpuAbi() + ".so";
        // Files for version N sit under logic/N/ and the list for version N is logic/N.lvl.
        File data2 = new File(root, "logic/2/data.apk");
        File lib2 = new File(root, "logic/2/" + lib);
        write(data2, data);
        write(lib2, "game library, version 2".getBytes("UTF-8"));
        write(new File(root, "logic/2.lvl"), ("<LogicAssets version=\"2\">" + asset("data.apk", data2, 2) + asset(lib, lib2, 2) + "</LogicAssets>").getBytes("UTF-8"));
        UpdateServer updates = new UpdateServer(root, LauncherHost.UPDATE_PORT);
        System.out.println("update server: logic list 2 with data.apk and " + lib + " (downloaded whole)");
        LauncherHost.giveNativeLibraries();
        // No list is kept yet, so this launch downloads both assets whole.
        runLauncher("first-launch");

        // version 3 changes data.apk, and the server has a bsdiff patch from version 2
        byte[] data3 = data.clone();
        // Flips one byte in every 4099: for 307200 bytes that is indices 0 to 303326, or 75 bytes,
        // so the bsdiff patch stays much smaller than the file.
        for (int i = 0; i < data3.length; i += 4099) {
            data3[i] ^= 0x33;
        }
        File newData = new File(root, "logic/3/data.apk");
        write(newData, data3);
        // The folder names give the new version and then the old one: from 2 to 3.
        File patch = new File(root, "logic/patches/3/2/data.apk.patch");
        patch.getParentFile().mkdirs();
        // Needs bsdiff on the PATH; its exit code is not checked here.
        new ProcessBuilder("bsdiff", data2.getPath(), newData.getPath(), patch.getPath()).inheritIO().start().waitFor();
        // The library stays listed at version 2, so only data.apk differs between lists 2 and 3.
        write(new File(root, "logic/3.lvl"), ("<LogicAssets version=\"3\">" + asset("data.apk", newData, 3) + asset(lib, lib2, 2) + "</LogicAssets>").getBytes("UTF-8"));
        System.out.println("update server: logic list 3, data.apk patched from 2 (" + patch.length() + " byte patch)");
        android.content.Intent game = runLauncher("second-launch");
        File kept = new File(com.elvorix.download.FileUtils.getAssetsDir(), "data.apk");
        System.out.println("  data.apk now equals version 3: " + java.util.Arrays.equals(data3, Files.readAllBytes(kept.toPath())));

        System.out.println("== UnityMainActivity");
        UnityMainActivity unity = GameHost.launchGame(game);
        // Waits for AgreeActivity to be started from the Unity activity, then brings it up.
        Activity agree = SdkHost.follow(SdkHost.waitForStart(unity, AgreeActivity.class));
        System.out.println("== AgreeActivity: " + ((TextView) agree.findViewById(com.nortalio.sdk.R.id.txt_agree_book1)).getText());
        screenshot(agree, "agreement");
        agree.findViewById(com.nortalio.sdk.R.id.btn_agree).performClick();
        // Waits until clicking agree has led to at least one message in UnityPlayer.messages.
        SdkHost.waitUntil(() -> !UnityPlayer.messages.isEmpty());
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  Unity message: " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        screenshot(unity, "unity");
        // Stops both servers so their ports are free for the other test in the same run.
        updates.stop();
        sdk.stop();
    }

    @Test
    public void sdk() throws Exception {
        SdkHost sdk = SdkHost.start();
        SdkHost.keepUserAgree();
        System.out.println("== MainAc");
        MainAc main = Robolectric.buildActivity(MainAc.class).setup().get();
        main.findViewById(com.nortalio.sdk.R.id.btn_init).performClick();
        // Waits for the first SDK callback to arrive after init.
        SdkHost.waitUntil(() -> sdk.last() != null);
        System.out.println("  init: code " + sdk.last().getCode() + ", token shown: " + ((TextView) main.findViewById(com.nortalio.sdk.R.id.txtContent)).getText());
        screenshot(main, "mainac");

        main.findViewById(com.nortalio.sdk.R.id.btn_login).performClick();
        Activity login = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        System.out.println("== NortalioLoginActivity (login page)");
        screenshot(login, "login");
        ((EditText) login.findViewById(com.nortalio.sdk.R.id.edit_account)).setText("player-one");
        ((EditText) login.findViewById(com.nortalio.sdk.R.id.edit_password)).setText("secret");
        login.findViewById(com.nortalio.sdk.R.id.btn_register).performClick();
        // The welcome page is a second NortalioLoginActivity started from main.
        Activity welcome = SdkHost.follow(SdkHost.waitForStart(main, NortalioLoginActivity.class));
        System.out.println("== NortalioLoginActivity (welcome): " + ((TextView) welcome.findViewById(com.nortalio.sdk.R.id.txt_message)).getText());
        screenshot(welcome, "welcome");
        // Other callbacks can come first, so this waits for the last one to be of type LOGIN.
        SdkHost.waitUntil(() -> sdk.last().getType() == com.nortalio.sdk.callback.GBConstants.GBCallbackType.LOGIN);
        // Newlines are replaced so the text prints on one line.
        System.out.println("  MainAc shows: " + ((TextView) main.findViewById(com.nortalio.sdk.R.id.txtContent)).getText().toString().replace('\n', ' '));
        com.nortalio.sdk.core.GBSdkAPI.getInstance().showFloatView2(main);
        screenshot(main, "mainac-logged-in");
        sdk.stop();
    }
}
