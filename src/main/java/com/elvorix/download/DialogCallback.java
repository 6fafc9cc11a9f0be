package com.elvorix.download;

/**
 * Result of an AppLog dialog: button 0 is the positive button, 1 the negative one.
 */
public interface DialogCallback {
	public void onResult(int button);
}
