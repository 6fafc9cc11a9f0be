package com.elvorix.download;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

    private DialogCallback callback;

    PositiveClickListener(DialogCallback callback) {
        this.callback = callback;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			callback.onResult(0);
		}
		
	}


}
