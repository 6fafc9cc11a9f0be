package com.elvorix.download;

public interface ByteProgressListener {	
	public void onProgress(final Long[] progress);
}
