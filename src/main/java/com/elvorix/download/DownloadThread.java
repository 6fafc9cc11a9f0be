/*
 * Worker thread that fetches one DownloadBlock's byte range over HTTP and writes it into the
 * target file at the same offset. Several threads can fill disjoint ranges of one file this way.
 * Every chunk read adds to the tracker's shared byte count. The thread ends with exactly one call
 * to markFinished or markFailed, so the shared finished count always advances once per block.
 */
package com.elvorix.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

final class DownloadThread extends Thread {
	public DownloadThread(DownloadBlock target,DownloadTracker tr) {
		tracker = tr;
		block = target;	
	}
	private DownloadTracker tracker;
	private DownloadBlock block;	
	private int connectTimeout = 15*1000;
	
	public final void run() {
		try {
			long startOffset;
			long endOffset;
			File file;
			startOffset = block.startOffset;
			endOffset = block.endOffset;
			file = block.file;

			AppLog.logDebug(Thread.currentThread().getName() + " downloading " + startOffset + " -- " + endOffset);
			HttpURLConnection conn = MultiThreadDownloader.openConnection(
					block.url);
			conn.setConnectTimeout(connectTimeout);
			// The range is inclusive at both ends, so offsets 0 and 1023 request 1024 bytes.
			conn.setRequestProperty("Range", "bytes=" + startOffset + "-"
					+ endOffset);
			conn.connect();

			// Only 206 Partial Content is accepted; a server that ignores Range and answers 200
			// counts as a failure, since the full body would land at the wrong offset.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				// Mode "rwd" writes the content to storage synchronously, and seeking to
				// startOffset keeps this thread inside its own range.
				RandomAccessFile raf = new RandomAccessFile(file, "rwd");
				raf.seek(startOffset);
				while ((len = in.read(buf)) != -1) {
					raf.write(buf, 0, len);
					tracker.addDownloaded(len);
				}
				raf.close();
				in.close();	
				AppLog.logDebug(Thread.currentThread().getName() + " finish download  \uff1a " + startOffset + " -- " + endOffset);
				tracker.markFinished();	
					
			} else {
				throw new IOException("url that you conneted has error :" + block.url + " in thread:" + Thread.currentThread().getName() + " block:" + startOffset + " -- " + endOffset);
			}
		} catch (IOException e) {
			AppLog.logException(e);
			// Only IOException is caught here, and it records this block as failed.
			tracker.markFailed();			
		}

	}
}
