/*
 * Forwards byte progress from a download to its BatchDownloadTask for publishing.
 */
package com.elvorix.download;

public class ProgressRelay implements ByteProgressListener{
	public ProgressRelay()
	{
		
	}
	ProgressRelay(BatchDownloadTask task)
	{
		this.task = task;
	}
	private BatchDownloadTask task;
	@Override
	public void onProgress(Long[] progress) {
		task.relayProgress(progress);
	}

}
