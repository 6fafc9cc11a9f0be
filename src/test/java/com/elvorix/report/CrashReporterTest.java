package com.elvorix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvorix.common.JamService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.CrashLogServer;

/** Issue 5: crash logs kept by CrashReporter and sent by JamService. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private CrashLogServer host;
    private File logDir;

    @Before
    public void setUp() throws Exception {
        host = new CrashLogServer(8081);
        logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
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
    public void uncaughtCrashIsKeptThenSentByTheServiceAndDeleted() throws Exception {
        assertEquals(1, logDir.listFiles().length);

        startService(new Intent(RuntimeEnvironment.getApplication(), JamService.class).putExtra("action", 1));

        long end = System.currentTimeMillis() + 20000;
        while ((host.logs().isEmpty() || logDir.listFiles().length > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, host.logs().size());
        assertTrue(host.logs().get(0).contains("IllegalStateException: crash-marker-42"));
        assertEquals(0, logDir.listFiles().length);
    }

    @Test
    public void serviceStartedWithoutActionSendsNothing() throws Exception {
        startService(new Intent(RuntimeEnvironment.getApplication(), JamService.class));

        Thread.sleep(500);
        assertTrue(host.logs().isEmpty());
        assertEquals(1, logDir.listFiles().length);
    }
}
