package com.elvorix.download;

import java.io.File;

public final class PendingDownload extends DownloadItem2{
	private PendingDownload(String url, File destFolder, long size, String md5) {
		super(url,destFolder,size,md5);
	}
	
	private long size3;
	private String md53;
	private int threadCount2;
	private String url;
	private String label;
	private int threadIndex;
}
