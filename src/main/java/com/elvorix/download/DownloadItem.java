package com.elvorix.download;

import java.io.File;

public final class DownloadItem extends DownloadItem2 {
	public String name2;

	public int fromVersion;

	public int toVersion;

	protected String url;

	protected String md52;

	protected File file2;

	protected long size2;

	public ItemType type;

	private DownloadItem2 cachedRequest=null;
	
	public DownloadItem(String name, String url, File file, long size,
			String md5, int fromVersion, int toVersion) {
		super(url,file,size,md5);
		this.name2 = name;
		this.toVersion = toVersion;
		this.fromVersion = fromVersion;
		// type stays Unknow until a caller assigns another value.
		this.type = ItemType.Unknow;
	}
	/**
	 * Built once from url, file2, size2 and md52 as they are at the first call. Later changes to
	 * those fields do not reach the cached request.
	 */
	public final DownloadItem2 toRequest(){
		if(cachedRequest==null)
			this.cachedRequest=new DownloadItem2(url,file2,size2,md52);
		return this.cachedRequest;
	}
}
