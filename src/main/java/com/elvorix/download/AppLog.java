/*
 * Sends diagnostic output to the Android log under one shared tag, and shows toasts and modal
 * dialogs. One mutable threshold filters all of it. Each method compares logLevel with its own
 * cutoff: debug lines, stack traces and file details need 0 or lower, warnings 1 or lower, and
 * errors 2 or lower. Because all state is static, setLogLevel changes the threshold for every
 * caller at once.
 */
package com.elvorix.download;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public final class AppLog {
    private static String TAG = "Unity";
    /**
     * With the default logLevel of 2 only errors are logged; a level of 1 adds warnings, and 0
     * adds debug lines too.
     */
    private static int warnLevel = 1;
    private static int errorLevel = 2;
    private static int logLevel = 2;
    private static int counter = 0;

    /**
     * Returns an empty string unless debug logging is on, so callers can append it to any message
     * without computing an MD5.
     */
    public static String fileInfo(File file) {
        if (AppLog.logLevel <= 0) {
            if (file.exists() && file.isFile()) {
                return " path:" + file.getAbsolutePath() + " md5:" + FileUtils.fileMd5(file);
            }
            return " path:" + file.getAbsolutePath() + " not exsit";
        }
        return "";
    }

    public static void setLogLevel(int level) {
        AppLog.logLevel = level;
    }

    private static void showToast(Context context, String text) {
        String message = "showToast:" + text;
        if (AppLog.logLevel <= 0) {
            Log.d(TAG, message);
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText, DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null && !positiveText.equals("")) {
            builder.setPositiveButton(positiveText, new PositiveClickListener(callback));
        }
        if (negativeText != null && !negativeText.equals("")) {
            builder.setNegativeButton(negativeText, new NegativeClickListener(callback));
        }
        builder.setOnKeyListener(new BackKeyListener());
        // The dialog can't be cancelled, so it closes only through its buttons or whatever the key
        // listener allows.
        builder.setCancelable(false);
        builder.create().show();
    }

    public static void logException(Exception exception) {
        if (AppLog.logLevel <= 0) {
            exception.printStackTrace();
        }
    }

    public static void logDebug(String msg) {
        if (AppLog.logLevel <= 0) {
            Log.d(AppLog.TAG, msg);
        }
    }

    private static void logFormatted(String msg, Object... args) {
        msg = String.format(msg, args);
        Log.d(TAG, msg);
    }

    public static void logWarning(String log) {
        if (AppLog.logLevel <= warnLevel) {
            Log.w(AppLog.TAG, log);
        }
    }

    public static void logError(String log) {
        if (AppLog.logLevel <= errorLevel) {
            Log.e(AppLog.TAG, log);
        }
    }
}
