package com.elvorix.download;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.List;

public class DownloadRequest {


	protected String url;
	protected int threadCount;
	protected File file;
	protected String md5;
	protected long size;
	public DownloadRequest() {
		
	}
	
	public DownloadRequest(String url, File file, long size, String md5) {
		threadCount = 1;
		this.url = url;		
		this.file = file;		 
		this.md5 = md5;
		this.size = size;
		threadCount = (int)this.size / (500 * 1024) + 1;
		if (threadCount > 20)
		{
			threadCount = 20;
		}			
	}
	
	private static boolean isServiceRunning(Context c, String className) // 传入要查询的服务名
	{		
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mList = manager.getRunningServices(40);
		if (mList.size() <= 0) {
			return false;
		}
		int i = 0;
		for (i = 0; i < mList.size(); i++) {
			if (mList.get(i).service.getClassName().toString().equals(className)) // 找到服务并返回
				return true;
		}		
		return false;
	}
	
	public final boolean isUpToDate(boolean enableTest)
	{	
		if(!file.exists())
		{
			return false;
		}else  if (md5 == null || md5.isEmpty()){
			return true;
		}else
		{
			return md5.equals(FileUtils.fileMd5(file));
		}
		
	}	

}
