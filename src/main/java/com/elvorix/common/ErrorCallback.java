/*
 * Dialog callback for launcher errors. Button 0 ends the process with the error code as its exit
 * status. Any other button asks the launcher's AppLauncher to retry that same code.
 */
package com.elvorix.common;

import com.elvorix.download.DialogCallback;

final class ErrorCallback implements DialogCallback {
    private JamLaunchActivity activity;
    private int code;

    ErrorCallback(JamLaunchActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onResult(int button) {

        if (button == 0) {
            System.exit(code);
        } else {
            activity.updater.onRetry(code);
        }
    }
}
