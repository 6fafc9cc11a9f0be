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
        List<DownloadItem2> items = params[0];
        List<DownloadItem2> failedItems = new ArrayList<DownloadItem2>();
        DownloadResult result;
        Object[] ret = new Object[2];
        for(DownloadItem2 item : items)
        {	
            result = MultiThreadDownloader.download(item, new ProgressRelay(this));
            if (result.status != 0)
            {        	
            	failedItems.add(item);
            	AppLog.logError("Download failed: " + item.name + " " + result.message);
            }
        }
        ret[0]= failedItems.size();
        ret[1]= failedItems;
        return ret;
    }

    @Override
	protected Object doInBackground(Object[] params) {
        return downloadAll((List[])params);
	}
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
