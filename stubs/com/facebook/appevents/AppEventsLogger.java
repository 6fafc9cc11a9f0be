package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook's app event logger (an ad service, not rebuilt here): it keeps and logs
 * every event name it is given.
 */
public class AppEventsLogger {
    /** Every event logged, oldest first. */
    public static final List<String> events = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logs and keeps it; Facebook's logger uploads events.
     */
    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", eventName);
        synchronized (events) {
            events.add(eventName);
        }
    }
}
