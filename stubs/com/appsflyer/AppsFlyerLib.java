package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (an attribution service, not rebuilt here). It keeps the key,
 * the conversion listener and every tracked event, and logs them; no conversion data ever comes.
 */
public class AppsFlyerLib {
    /** Every tracked event as {name, values}, oldest first. */
    public static final List<Object[]> events = new ArrayList<Object[]>();
    public static String appsFlyerKey;
    public static AppsFlyerConversionListener conversionListener;
    public static int trackingSent;
    public static Activity resumed;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    /**
     * Only counts and logs; the real SDK reports the launch to AppsFlyer's servers.
     */
    public static void sendTracking(Context context) {
        trackingSent++;
        Log.i("AppsFlyer", "tracking sent with key " + appsFlyerKey);
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public static void onActivityResume(Activity activity) {
        resumed = activity;
    }

    public static void onActivityPause(Activity activity) {
        if (resumed == activity) {
            resumed = null;
        }
    }

    /**
     * Kept and logged here; the real SDK sends events to AppsFlyer.
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + eventValues);
        synchronized (events) {
            events.add(new Object[]{eventName, eventValues});
        }
    }
}
