/*
 * Application entry point that sets up crash reporting, then file paths, then resource injection
 * when the process starts, before any activity is created. It also declares two native entry
 * points.
 */
package com.elvorix.common;

import android.app.Application;

import com.elvorix.report.CrashReporter;
import com.elvorix.download.FileUtils;
import com.elvorix.download.ResourceInjector;

public class JamApplication extends Application {

    public static native int file(String args);
    public native static int bin(final String host, final String appId, final String hash);

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.init(this);

        FileUtils.initPaths(this);
        // 初始化
        ResourceInjector.init(this);
    }
}
