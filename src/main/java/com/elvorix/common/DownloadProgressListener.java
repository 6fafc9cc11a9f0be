package com.elvorix.common;

import com.elvorix.download.ProgressListener;

final class DownloadProgressListener implements ProgressListener {
    private AppLauncher owner;
    private int total;
    DownloadProgressListener(AppLauncher owner,int total) {
        this.owner=owner;
        this.total=total;
    }

    @Override
    public final void onProgress(Long index, Long current, Long total) {
        owner.ui.setProgress((float) (double) current / (float) total);
        if(current.equals(0L)) {
            int evt = (int)(index + 1);
            owner.ui.forwardEvent(AppLauncher.stepDownloading, Integer.valueOf(evt), Integer.valueOf(this.total));
        } else if(current.equals(total)) {
            int evt = (int)(index + 1);
            owner.ui.forwardEvent(AppLauncher.stepUpgradeDone, Integer.valueOf(evt), Integer.valueOf(this.total));
        }
    }
};
