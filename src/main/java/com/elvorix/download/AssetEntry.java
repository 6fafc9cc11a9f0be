/*
 * Plain record for one manifest asset, with a short description for logging.
 */
package com.elvorix.download;

public final class AssetEntry {
	public AssetType type;
	public String name;
	public String md5;
	public int size;	
	public int version;
	public String toString()
	{
		return "Logic Res:" + name + " md5:" + md5;
	}
}
