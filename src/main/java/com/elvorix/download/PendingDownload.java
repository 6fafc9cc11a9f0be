/*
 * DownloadRequest subtype that can be built only from inside this class, through its private
 * constructor.
 */
package com.elvorix.download;

import java.io.File;

public final class PendingDownload extends DownloadRequest{
	private PendingDownload(String url, File file, long size, String md5) {
		super(url,file,size,md5);
	}
	
	private long size3;
	private String md53;
	private int threadCount2;
	private String url;
	private String label;
	private int threadIndex;
}
