/*
 * Handles the version server reply from fetchVersionConfig. A nonzero state code is dispatched as
 * errVersionRequest. Otherwise the body is parsed as JSON and handed to parseVersionConfig.
 * Invalid JSON, and any exception escaping the later stages it starts, is dispatched as
 * errVersionJson.
 */
package com.elvorix.common;

import com.elvorix.download.AppLog;
import com.elvorix.download.ResponseListener;

import org.json.JSONObject;

final class VersionConfigListener implements ResponseListener {
    private AppLauncher owner;
    VersionConfigListener(AppLauncher owner) {
        this.owner=owner;
    }

    @Override
    public final void onResponse(int stateCode, String response, String errCause) {
        if(stateCode != 0) {
            owner.callbacks.dispatch(AppLauncher.errVersionRequest, errCause);
            return;
        }

        try {
           JSONObject json=new JSONObject(response);
            owner.parseVersionConfig(json);
        } catch (Exception e) {
            AppLog.logException(e);
            String msg="parse version config seems result ist a json format, failed " + e.toString();
            owner.callbacks.dispatch(AppLauncher.errVersionJson, msg);
        }
    }
};
