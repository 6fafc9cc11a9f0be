package com.elvorix.download;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {

    private DialogCallback callback;

    NegativeClickListener(DialogCallback callback) {
        this.callback = callback;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			callback.onResult(1);
		}
	}
}
