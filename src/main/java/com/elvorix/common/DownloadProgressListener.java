/*
 * Forwards per-item download progress from the patch task to LaunchUi. The bar shows current/total
 * for the item in progress. An item's start (current 0) or end (current equals total) also sends
 * stepDownloading or stepUpgradeDone with a 1-based index and the item count.
 */
package com.elvorix.common;

import com.elvorix.download.ProgressListener;

final class DownloadProgressListener implements ProgressListener {
    private AppLauncher owner;
    /**
     * Item count from startDownload; the onProgress parameter of the same name is the per-item
     * total.
     */
    private int total;
    DownloadProgressListener(AppLauncher owner,int total) {
        this.owner=owner;
        this.total=total;
    }

    @Override
    public final void onProgress(Long index, Long current, Long total) {
        owner.ui.setProgress((float) current / total);
        if(current.equals(0L)) {
            // index 0 of 3 items shows as 1 of 3.
            owner.ui.forwardEvent(AppLauncher.stepDownloading, (int) (index + 1), this.total);
        } else if(current.equals(total)) {
            owner.ui.forwardEvent(AppLauncher.stepUpgradeDone, (int) (index + 1), this.total);
        }
    }
};
