/*
 * Shares one click clock across all SDK fragments, so a tap in one fragment counts against the
 * next tap in any other.
 */
package com.nortalio.sdk.usersystem;

import android.app.Fragment;
import android.os.SystemClock;

/**
 * SDK 页面片段的基类
 */
public class BaseFragment extends Fragment {
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True for a second tap within half a second of the previous one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        // For example, taps at 1000 and then 1300 ms give true. A lastClickTime of 0 means there
        // was no earlier tap.
        boolean fast = lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
