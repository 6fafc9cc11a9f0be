/*
 * Handles the no-network dialog: button 0 exits the app, and any other button reruns the network
 * check, which shows the dialog again while there is still no network.
 */
package com.elvorix.common;

import com.elvorix.download.DialogCallback;

final class NetworkDialogListener implements DialogCallback {
    private AppLauncher owner;
    NetworkDialogListener(AppLauncher owner){
        this.owner=owner;

    }
    @Override
    public final void onResult(int buttonId) {
        switch (buttonId)
        {
            case 0:
                owner.exitApp();
                break;
            default:
                owner.checkNetwork();
                break;

        }
    }
}
