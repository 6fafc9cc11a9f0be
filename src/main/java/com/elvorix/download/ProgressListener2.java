package com.elvorix.download;

public interface ProgressListener2 {	
	public void onProgress(final Long[] progress);
}
