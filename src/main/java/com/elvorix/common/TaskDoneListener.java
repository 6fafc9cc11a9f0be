/*
 * Dialog handler that reruns the download list held in args through AppLauncher.runDownloadTasks
 * when button 0 is chosen; args must hold the item list at index 2.
 */
package com.elvorix.common;

import com.elvorix.download.DialogCallback;

final class TaskDoneListener implements DialogCallback {
    private AppLauncher owner;
    private Object[] args;
    TaskDoneListener(AppLauncher owner,Object[] args) {
        this.owner=owner;
        this.args=args;
    }

    @Override
    public final void onResult(int buttonId) {
       switch (buttonId)
       {
           case 0:
               owner.runDownloadTasks(args);
               break;
               default:
                   // 如果错误，则不继续下载，退出程序
                   System.exit(0);
                   break;
       }
    }
};
