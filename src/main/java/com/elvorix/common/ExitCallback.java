/*
 * Dialog callback that closes the launch activity and then ends the process with status 0,
 * whichever button was pressed.
 */
package com.elvorix.common;

import com.elvorix.download.DialogCallback;

final class ExitCallback implements DialogCallback {
    private  JamLaunchActivity activity;

    ExitCallback(JamLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(int button) {
        activity.finish();
        System.exit(0);
    }
}
