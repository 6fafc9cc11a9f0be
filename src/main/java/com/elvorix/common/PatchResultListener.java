/*
 * Passes the patch task's result code and params unchanged to AppLauncher.onPatchResult, where
 * failures are mapped to launcher error codes.
 */
package com.elvorix.common;

import com.elvorix.download.ResultCallback;

final class PatchResultListener implements ResultCallback {
    private AppLauncher owner;
    PatchResultListener(AppLauncher owner)
    {
        this.owner=owner;
    }

    @Override
    public final void onResult(int code, Object[] params) {
        owner.onPatchResult(code,params);
    }
};
