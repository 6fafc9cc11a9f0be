/*
 * Tests the launcher's update step under Robolectric: a local UpdateServer serves a logic list and
 * files from a temp root, and the launcher compares them with the list kept in the config folder.
 * Each test first adds assets with serveFile, then writes the list and starts the server with
 * startServer, sometimes leaving an old version with keepOldVersion. The outcome is read from the
 * files on disk or from the error dialog. Patches are built with the bsdiff tool, which must be on
 * the PATH, and the last test calls the native patcher directly.
 */
package com.elvorix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvorix.download.AssetManifest;
import com.elvorix.download.FileUtils;
import com.elvorix.download.ResourceInjector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.UpdateServer;

/** Downloading and patching the game's files. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private File root;
    private UpdateServer server;
    /**
     * Collects asset lines for the served list; startServer writes whatever it holds, so every
     * serveFile call must come first.
     */
    private final StringBuilder remoteLogic = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        LauncherHost.giveNativeLibraries();
        root = LauncherHost.tempDir("update");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        // A fixed seed gives the same bytes on every run.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static String md5(File file) throws Exception {
        return FileUtils.fileMd5(file);
    }

    /**
     * md5 is passed in rather than computed, so tests can list an empty or wrong value.
     */
    private static String assetLine(String name, File file, int version, String md5) {
        return "<asset name=\"" + name + "\" size=\"" + file.length() + "\" md5=\"" + md5 + "\" version=\"" + version + "\"/>\n";
    }

    /** Puts a file of the new version on the server and lists it in the new logic list. */
    private File serveFile(String name, byte[] data, int version) throws Exception {
        // Files for version N sit under logic/N/, the layout the served list points to.
        File file = new File(root, "logic/" + version + "/" + name);
        LauncherHost.write(file, data);
        remoteLogic.append(assetLine(name, file, version, md5(file)));
        return file;
    }

    private void startServer(int version) throws Exception {
        LauncherHost.write(new File(root, "logic/" + version + ".lvl"),
                ("<LogicAssets version=\"" + version + "\">\n" + remoteLogic + "</LogicAssets>\n").getBytes("UTF-8"));
        server = new UpdateServer(root, LauncherHost.UPDATE_PORT);
    }

    /** What a previous update left: the kept logic list and the old file in the assets folder. */
    private File keepOldVersion(String name, byte[] data) throws Exception {
        // The old file goes in the assets folder, and logic.lvl in the config folder lists it at
        // version 1 with its real md5, so the launcher sees one asset to move from 1 to 2.
        File old = new File(FileUtils.getAssetsDir(), name);
        LauncherHost.write(old, data);
        LauncherHost.write(new File(FileUtils.getConfigDir(), "logic.lvl"),
                ("<LogicAssets version=\"1\">\n" + assetLine(name, old, 1, md5(old)) + "</LogicAssets>\n").getBytes("UTF-8"));
        return old;
    }

    private void makePatch(String name, byte[] oldData, File newFile) throws Exception {
        File oldFile = new File(LauncherHost.tempDir("old"), name);
        LauncherHost.write(oldFile, oldData);
        // Patch path for moving name from version 1 to version 2.
        File patch = new File(root, "logic/patches/2/1/" + name + ".patch");
        patch.getParentFile().mkdirs();
        Process p = new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath()).inheritIO().start();
        // A non-zero exit from bsdiff fails the test here rather than later in the launcher.
        assertEquals(0, p.waitFor());
    }

    private static byte[] edited(byte[] data) {
        byte[] copy = data.clone();
        // Flips every 997th byte from index 100: in 5000 bytes that is indices 100, 1097, 2094,
        // 3091 and 4088, so old and new differ in only a few bytes.
        for (int i = 100; i < copy.length; i += 997) {
            copy[i] ^= 0x5a;
        }
        return copy;
    }

    @Test
    public void newerLogicListDownloadsBothChangedAssetsAndStartsTheGame() throws Exception {
        byte[] apk = randomBytes(700 * 1024, 1);
        byte[] lib = randomBytes(3000, 2);
        String libName = "libgame-" + ResourceInjector.getCpuAbi() + ".so";
        // No list is kept yet, so both assets must be downloaded whole.
        serveFile("data.apk", apk, 2);
        serveFile(libName, lib, 2);
        startServer(2);

        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        assertEquals("com.android.main.jamgame", LauncherHost.waitForGameStart(activity).getAction());

        assertArrayEquals(apk, Files.readAllBytes(new File(FileUtils.getAssetsDir(), "data.apk").toPath()));
        // The library goes to the lib folder and data.apk to the assets folder.
        assertArrayEquals(lib, Files.readAllBytes(new File(FileUtils.getLibDir(), libName).toPath()));
        AssetManifest kept = new AssetManifest();
        // The kept list is replaced by the served one, so it now reads version 2.
        kept.parseFile(new File(FileUtils.getConfigDir(), "logic.lvl"));
        assertEquals(2, kept.getVersion());
        assertEquals(2, kept.getAsset("data.apk").version);
        ProgressBar bar = (ProgressBar) activity.resourceHelper.findViewByName(activity.contentView, "my_progress");
        assertEquals(100, bar.getProgress());
        assertEquals(activity.resourceHelper.getString("TIP_GAMEING"),
                ((TextView) activity.resourceHelper.findViewByName(activity.contentView, "lblProgress")).getText().toString());
    }

    @Test
    public void changedAssetWithAPatchIsPatchedToTheNewVersion() throws Exception {
        byte[] oldData = randomBytes(200 * 1024, 3);
        byte[] newData = edited(oldData);
        File newFile = serveFile("data.apk", newData, 2);
        makePatch("data.apk", oldData, newFile);
        startServer(2);
        // With the whole file gone from the server, the new bytes can only come from applying the
        // patch.
        newFile.delete(); // only the patch can make the new version now

        File kept = keepOldVersion("data.apk", oldData);
        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        LauncherHost.waitForGameStart(activity);

        assertArrayEquals(newData, Files.readAllBytes(kept.toPath()));
        // The downloaded patch is not left next to the patched file.
        assertFalse(new File(kept.getPath() + ".patch").exists());
    }

    @Test
    public void patchedAssetListedWithoutAnMd5StillReplacesTheOldFile() throws Exception {
        byte[] oldData = randomBytes(20 * 1024, 7);
        byte[] newData = edited(oldData);
        File newFile = serveFile("data.apk", newData, 2);
        makePatch("data.apk", oldData, newFile);
        // Replaces the listed md5 with "", so the patched file has no checksum to be compared
        // with.
        remoteLogic.setLength(0);
        remoteLogic.append(assetLine("data.apk", newFile, 2, ""));
        startServer(2);
        newFile.delete();

        File kept = keepOldVersion("data.apk", oldData);
        LauncherHost.waitForGameStart(LauncherHost.launchPastSplash());
        assertArrayEquals(newData, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void downloadWithAWrongMd5ShowsTheDownloadError() throws Exception {
        File file = serveFile("data.apk", randomBytes(1000, 4), 2);
        remoteLogic.setLength(0);
        // A listed md5 that does not match the served bytes ends in ERR_DL_PATCH.
        remoteLogic.append(assetLine("data.apk", file, 2, "0123456789abcdef0123456789abcdef"));
        startServer(2);

        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        AlertDialog dialog = LauncherHost.waitForDialog();
        assertEquals(activity.resourceHelper.getString("ERR_DL_PATCH"), shadowOf(dialog).getMessage());
    }

    @Test
    public void downloadWithAFailedBlockAndNoMd5ShowsTheDownloadError() throws Exception {
        File file = serveFile("data.apk", randomBytes(1000, 8), 2);
        remoteLogic.setLength(0);
        remoteLogic.append(assetLine("data.apk", file, 2, ""));
        startServer(2);
        // With the file deleted the block request fails, and with no md5 listed only that failure
        // can show the error.
        file.delete(); // the server cannot answer the block's range request

        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        AlertDialog dialog = LauncherHost.waitForDialog();
        assertEquals(activity.resourceHelper.getString("ERR_DL_PATCH"), shadowOf(dialog).getMessage());
    }

    @Test
    public void failedPatchOffersRepairWhichClearsTheFilesAndLaunchesAgain() throws Exception {
        byte[] oldData = randomBytes(5000, 5);
        byte[] newData = edited(oldData);
        File newFile = serveFile("data.apk", newData, 2);
        // Starts like a bsdiff patch but is not a valid one, so applying it fails.
        LauncherHost.write(new File(root, "logic/patches/2/1/data.apk.patch"), "BSDIFF40 but broken".getBytes("UTF-8"));
        // The whole new file stays on the server, so the launch after repair can download it.
        startServer(2);

        File kept = keepOldVersion("data.apk", oldData);
        JamLaunchActivity activity = LauncherHost.launchPastSplash();
        AlertDialog dialog = LauncherHost.waitForDialog();
        assertEquals(activity.resourceHelper.getString("ERR_APPLY_PATCH"), shadowOf(dialog).getMessage());
        assertEquals(activity.resourceHelper.getString("REPAIR"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        File stale = new File(FileUtils.getLibDir(), "libstale.so");
        // A file that only repair can remove, to show that the lib folder is cleared.
        LauncherHost.write(stale, new byte[1]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the launch runs again from the packed logic list and downloads the whole new version
        LauncherHost.waitForGameStart(activity);
        assertArrayEquals(newData, Files.readAllBytes(kept.toPath()));
        assertFalse(stale.exists());
        // After repair this file exists again.
        assertTrue(FileUtils.getJamresApk().exists());
    }

    @Test
    public void nativePatcherAppliesARealBsdiffPatch() throws Exception {
        // 64 KiB with 66 flipped bytes, at indices 100 to 64905.
        byte[] oldData = randomBytes(64 * 1024, 6);
        byte[] newData = edited(oldData);
        File dir = LauncherHost.tempDir("patcher");
        File oldFile = new File(dir, "old.bin");
        File newFile = new File(dir, "new.bin");
        File patch = new File(dir, "p.patch");
        File out = new File(dir, "out.bin");
        LauncherHost.write(oldFile, oldData);
        LauncherHost.write(newFile, newData);
        assertEquals(0, new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath()).start().waitFor());

        System.loadLibrary("jamain");
        // Arguments are one string separated by ";", with the old file, the patch and the output
        // at the end; 0 means the patch was applied.
        assertEquals(0, JamApplication.file("-f;-d;-s;" + oldFile + ";" + patch + ";" + out));
        assertArrayEquals(newData, Files.readAllBytes(out.toPath()));

        LauncherHost.write(patch, "BSDIFF40 truncated".getBytes("UTF-8"));
        // A truncated patch makes the same call return non-zero.
        assertNotEquals(0, JamApplication.file("-f;-d;-s;" + oldFile + ";" + patch + ";" + out));
    }
}
