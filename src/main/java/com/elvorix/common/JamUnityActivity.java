/*
 * Unity player activity that defers Unity's own onCreate until ResourceInjector has injected
 * assets. It reports the injector's code path as its package code path.
 */
package com.elvorix.common;

import android.os.Bundle;

import com.elvorix.download.ResourceInjector;
import com.unity3d.player.UnityPlayerActivity;

public class JamUnityActivity extends UnityPlayerActivity {

    @Override
    public String getPackageCodePath() {
        return ResourceInjector.getCodePath(this);
    }

    @Override
    protected void onCreate(final Bundle bundle){
        // super.onCreate is not called here. UnityStartListener receives the bundle so it can be
        // passed on through startUnity later.
        ResourceInjector.injectAssets(this, new UnityStartListener(this, bundle));
    }

    /**
     * Runs Unity's own onCreate once the resources are injected.
     */
    void startUnity(Bundle bundle) {
        super.onCreate(bundle);
    }
}
