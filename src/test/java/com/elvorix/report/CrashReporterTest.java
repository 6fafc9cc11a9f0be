/*
 * Checks that an uncaught exception on a background thread leaves exactly one crash log file in
 * the app's crash folder. It also checks that JamService sends that file to a CrashLogServer and
 * deletes it only when started by the launcher or with action 1. The file is kept when there is no
 * send request or when the server refuses the send. setUp causes the crash before each test, so
 * every test starts with the file already written. tearDown stops the server so the next test can
 * make its own.
 */
package com.elvorix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvorix.common.JamService;
import com.elvorix.common.LauncherHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.CrashLogServer;

/** Crash logs kept by CrashReporter and sent by JamService when the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private CrashLogServer host;
    private File logDir;

    @Before
    public void setUp() throws Exception {
        // Made before the crash, so it is already listening whenever JamService starts sending.
        host = new CrashLogServer(8081);
        logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
        // The thread's uncaught exception is what the crash reporter records. join waits for the
        // thread to end, and the tests count a written file straight after setUp.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash-marker-42");
        });
        thread.start();
        thread.join();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void startService(Intent intent) {
        Robolectric.buildService(JamService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void launcherStartSendsTheKeptCrashLogAndDeletesIt() throws Exception {
        // The single file comes from setUp's crash. listFiles returns null when the folder is
        // missing, so this also requires the folder to exist.
        assertEquals(1, logDir.listFiles().length);

        LauncherHost.giveNativeLibraries();
        LauncherHost.launchPastSplash();
        // The launcher start is expected to have queued a JamService intent. Robolectric only
        // records it, so the test runs the service with that intent.
        startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Waits for both effects: the server holding a log and the folder emptied.
        LauncherHost.waitUntil(() -> !host.logs().isEmpty() && logDir.listFiles().length == 0);
        assertEquals(1, host.logs().size());
        assertTrue(host.logs().get(0).contains("IllegalStateException: crash-marker-42"));
        assertEquals(0, logDir.listFiles().length);
    }

    @Test
    public void logStaysWhenNotAskedToSendOrWhenTheHostRefusesIt() throws Exception {
        startService(new Intent(RuntimeEnvironment.getApplication(), JamService.class));
        // the system restarts the sticky service with no intent
        Robolectric.buildService(JamService.class).create().get().onStartCommand(null, 0, 2);
        // Nothing can be awaited here, so a fixed pause gives any wrongly started send time to
        // reach the server before the test asserts none did.
        Thread.sleep(500);
        assertEquals(0, host.posts());
        assertEquals(1, logDir.listFiles().length);

        // From here the server answers 500, and the next intent carries action 1, which asks for
        // the send.
        host.refuseWith(500);
        startService(new Intent(RuntimeEnvironment.getApplication(), JamService.class).putExtra("action", 1));
        LauncherHost.waitUntil(() -> host.posts() == 1);
        // posts counts attempts, while logs holds only accepted ones. The pause lets the service
        // finish handling the refusal before the file is checked.
        Thread.sleep(500);
        assertTrue(host.logs().isEmpty());
        assertEquals(1, logDir.listFiles().length);
    }
}
