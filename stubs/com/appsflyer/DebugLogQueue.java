package com.appsflyer;

import android.util.Log;

/**
 * Stand-in for AppsFlyer's debug log (an attribution service, not rebuilt here): logs each line.
 */
public class DebugLogQueue {
    private static final DebugLogQueue instance = new DebugLogQueue();

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public void push(String line) {
        Log.d("AppsFlyer", line);
    }
}
