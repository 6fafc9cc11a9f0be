/*
 * DelayTask listener that adds 20 to the launch progress bar on each tick. It counts ticks in an
 * array shared with startDownload, so five ticks reach the bar's maximum of 100.
 */
package com.elvorix.common;

import com.elvorix.download.AppLog;
import com.elvorix.download.DelayListener;

final class ProgressCallback implements DelayListener {
    private JamLaunchActivity activity;
    private int[] progress;

    ProgressCallback(JamLaunchActivity activity, int[] progress) {
        this.activity = activity;
        this.progress = progress;
    }


    @Override
    public final void onProgress() {
        progress[0]++;
        AppLog.logDebug("Set progress : " + (progress[0] * 20.0));
        activity.progressBar.setProgress((int)(progress[0] * 20.0));
    }
}
