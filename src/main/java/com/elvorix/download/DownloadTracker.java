/*
 * Per-block handle onto counters and a failed-block queue shared by all the threads of one
 * download. A caller can wait until finishedCount equals the number of blocks, then check
 * failedBlocks.
 */
package com.elvorix.download;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTracker{ 	
    final ConcurrentLinkedDeque failedBlocks;
    final AtomicLong downloadedBytes;   
    final DownloadBlock block;

    final AtomicInteger finishedCount;
 
	public void addDownloaded(long size)
	{
		downloadedBytes.addAndGet(size);
	}
	/**
	 * Counts the block as finished as well as failed, so finishedCount reaches the block total
	 * whatever the outcome.
	 */
	public void markFailed()
	{
		failedBlocks.offer(block);
		finishedCount.incrementAndGet();
	}
	public void markFinished()
	{
		finishedCount.incrementAndGet();
	}
	DownloadTracker(AtomicLong downloadBytes, ConcurrentLinkedDeque failedBlocks, DownloadBlock block, AtomicInteger finishedCount) {
		this.downloadedBytes = downloadBytes;
		this.failedBlocks = failedBlocks;
		this.block = block;
		this.finishedCount = finishedCount;
	}
}
