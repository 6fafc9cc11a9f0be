/*
 * Downloads a list of DownloadRequest items one after another on a background thread, using
 * MultiThreadDownloader for each item. Each download's progress passes through a ProgressRelay
 * into publishProgress. The background step returns the count and list of failed items. On the UI
 * thread, the count then marks the shared tracker as failed or finished.
 */
package com.elvorix.download;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public final class BatchDownloadTask extends AsyncTask{

	private DownloadTracker tracker;
	public BatchDownloadTask(DownloadTracker tr) {
		tracker = tr;
	}
	
	private void notifyResult(Object[] result) {
		Integer resultCode = (Integer)result[0];
		if (resultCode != 0)
		{
			tracker.markFailed();
		}else
		{
			tracker.markFinished();	
		}				
	}

	// publishProgress is protected, so relays outside the subclass go through here
	void relayProgress(Long[] progress) {
		publishProgress(progress);
	}
	
    private Object[] downloadAll(List... params) {
        // Only the first list passed to execute is downloaded.
        List<DownloadRequest> items = params[0];
        List<DownloadRequest> failedItems = new ArrayList<DownloadRequest>();
        DownloadResult result;
        Object[] ret = new Object[2];
        for(DownloadRequest item : items)
        {	
            result = MultiThreadDownloader.download(item, new ProgressRelay(this));
            if (result.status != 0)
            {        	
            	failedItems.add(item);
            	AppLog.logError("Download failed: " + item.url + " " + result.message);
            }
        }
        // ret[0] holds the failure count and ret[1] the failed requests; onPostExecute reads only
        // ret[0].
        ret[0]= failedItems.size();
        ret[1]= failedItems;
        return ret;
    }

    @Override
	protected Object doInBackground(Object[] params) {
        return downloadAll((List[])params);
	}
	/**
	 * Any failure calls markFailed, which queues the tracker's block as well as counting it done.
	 */
	protected void onPostExecute(Object result) {
		Integer resultCode = (Integer)((Object[])result)[0];
		if (resultCode != 0)
		{
			tracker.markFailed();
		}else
		{
			tracker.markFinished();	
		}	
	}

}
