package com.elvorix.download;

/**
 * Called by DelayTask on the main thread after each delay.
 */
public interface DelayListener {
	public void onProgress();
}
