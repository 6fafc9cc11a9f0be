package com.elvorix.download;

public class ProgressRelay implements ProgressListener2{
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
