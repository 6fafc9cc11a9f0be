/*
 * Callback receiving a progress handle with downloaded and total sizes.
 */
package com.elvorix.download;

public interface ProgressListener {
	void onProgress(Long progressHandle,Long downloadSize,Long totalSize);
}
