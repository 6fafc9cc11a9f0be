package com.elvorix.report;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.elvorix.download.AppLog;
import com.elvorix.download.HttpRequest;
import com.elvorix.download.SplashController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps uncaught crashes as log files and uploads them to the crash log host.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final int TIMEOUT = 10000;
    private final File logDir;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(File logDir, Thread.UncaughtExceptionHandler previous) {
        this.logDir = logDir;
        this.previous = previous;
    }

    private static File getLogDir(Context ctx) {
        return new File(ctx.getFilesDir(), "crash");
    }

    public static void init(Application app) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getLogDir(app), Thread.getDefaultUncaughtExceptionHandler()));
    }

    /**
     * Writes the stack trace to a new log file, then hands the crash on to the previous handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        try {
            logDir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(logDir, "crash-" + System.currentTimeMillis() + ".log"));
            out.write(("thread: " + thread.getName() + "\n" + trace).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            AppLog.logException(e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    /**
     * Uploads each kept log, gzipped, to http://host/crashlog off the main thread and deletes the
     * logs that the host answered with 200. The others stay for the next start.
     */
    public static void sendLogs(final String host, Context ctx) {
        final File[] logs = getLogDir(ctx).listFiles();
        if (logs == null || logs.length == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File log : logs) {
                    try {
                        String data = Base64.encodeToString(SplashController.gzipCompress(readBytes(log)), Base64.NO_WRAP);
                        if (HttpRequest.post("http://" + host + "/crashlog").readTimeout(TIMEOUT).connectTimeout(TIMEOUT)
                                .send(SplashController.buildQuery("name", log.getName(), "log", data).getBytes("UTF-8")).ok()) {
                            log.delete();
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("send crash log failed: " + e.toString());
                    }
                }
            }
        }, "CrashReporter").start();
    }

    private static byte[] readBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
