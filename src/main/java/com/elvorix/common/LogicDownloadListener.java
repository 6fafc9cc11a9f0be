/*
 * Receives the remote logic manifest requested by AppLauncher.downloadLogic. A nonzero state code
 * is dispatched as errLogicRequest with the cause. Otherwise the reply is parsed into
 * owner.remoteLogic and the changed-asset check starts. An exception from parsing or from
 * checkLogicUpgrades is dispatched as errLogicParse.
 */
package com.elvorix.common;

import com.elvorix.download.AppLog;
import com.elvorix.download.AssetManifest;
import com.elvorix.download.ResponseListener;

final class LogicDownloadListener implements ResponseListener {
    private AppLauncher owner;
    LogicDownloadListener(AppLauncher owner) {
        this.owner=owner;
    }

    @Override
    public final void onResponse(int stateCode, String response, String errCause) {
        if(stateCode != 0) {
            owner.callbacks.dispatch(AppLauncher.errLogicRequest, errCause);
            return;
        }

        try {
            owner.remoteLogic = new AssetManifest();
            owner.remoteLogic.parseXml(response);
            owner.checkLogicUpgrades();
        } catch (Exception e) {
            AppLog.logException(e);
            String msg="parse version config, failed " + e.toString();
            owner.callbacks.dispatch(AppLauncher.errLogicParse, msg);
        }
    }
};
