/*
 * Item kinds: Unknow, which DownloadItem sets by default, Download, or Patch.
 */
package com.elvorix.download;

public enum ItemType {
	Unknow, Download, Patch
}
