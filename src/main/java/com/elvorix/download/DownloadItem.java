package com.elvorix.download;

import java.io.File;

public final class DownloadItem extends DownloadRequest {
	public String name;

	public int fromVersion;

	public int toVersion;

	protected String patchUrl;

	protected String patchMd5;

	protected File patchFile;

	protected long patchSize;

	public ItemType type;

	private DownloadRequest cachedRequest=null;
	
	public DownloadItem(String name, String url, File file, long size,
			String md5, int fromVersion, int toVersion) {
		super(url,file,size,md5);
		this.name = name;
		this.toVersion = toVersion;
		this.fromVersion = fromVersion;
		// type stays Unknow until a caller assigns another value.
		this.type = ItemType.Unknow;
	}
	/**
	 * Built once from patchUrl, patchFile, patchSize and patchMd5 as they are at the first call.
	 * Later changes to those fields do not reach the cached request.
	 */
	public final DownloadRequest toRequest(){
		if(cachedRequest==null)
			this.cachedRequest=new DownloadRequest(patchUrl,patchFile,patchSize,patchMd5);
		return this.cachedRequest;
	}
}
