/*
 * Describes one byte range of a URL to write into a file.
 */
package com.elvorix.download;

import java.io.File;

public final class DownloadBlock {
	public  DownloadBlock () {
		
	}
	public String url;
	public File file;
	public Long startOffset;
	public Long endOffset;
}
