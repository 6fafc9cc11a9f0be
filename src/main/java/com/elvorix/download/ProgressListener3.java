package com.elvorix.download;

/**
 * Called by DelayTask on the main thread after each delay.
 */
public interface ProgressListener3 {
	public void onProgress();
}
