/*
 * Holds a download item together with a result code and message.
 */
package com.elvorix.download;

public final class DownloadInfo {
	public DownloadItem item;
	public int code;
	public String message;
}
