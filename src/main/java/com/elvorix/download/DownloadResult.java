/*
 * Outcome of one download; a nonzero status means the download failed.
 */
package com.elvorix.download;

import java.util.List;

public final class DownloadResult {	
	public DownloadResult(){
		
	}
	public DownloadRequest failedItem;
	public int status = 0;
	public String message = null;
	public List items;
}
