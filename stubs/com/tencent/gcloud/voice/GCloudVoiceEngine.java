package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GCloud voice engine (the service can't be had here): it keeps the activity it
 * was initialised with.
 */
public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();
    private Activity activity;

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    /**
     * Always 0; the real engine starts its voice service here.
     */
    public int init(Context context, Activity activity) {
        this.activity = activity;
        Log.i("GCloudVoice", "init with " + activity);
        return 0;
    }

    public Activity getActivity() {
        return activity;
    }
}
