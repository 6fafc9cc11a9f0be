/*
 * Starts Unity in the given JamUnityActivity, with the Bundle captured at construction, once
 * resource injection reports completion, so startup waits on that callback.
 */
package com.elvorix.common;

import android.os.Bundle;

import com.elvorix.download.InjectCallback;

final class UnityStartListener implements InjectCallback {
    private JamUnityActivity activity;
    private Bundle bundle;
    UnityStartListener(JamUnityActivity activity,Bundle bundle)
    {
        this.activity=activity;
        this.bundle=bundle;
    }
    @Override
    public final void onInjected() {
        activity.startUnity(bundle);
    }
}
