package com.elvorix.download;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener of the AppLog dialogs. It consumes no key; the dialogs are not cancelable.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}
}
