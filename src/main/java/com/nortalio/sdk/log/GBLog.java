/*
 * Writes info and debug messages to Android's log under one shared tag.
 */
package com.nortalio.sdk.log;

import android.util.Log;

public class GBLog {
    private static final String TAG = "GBLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
