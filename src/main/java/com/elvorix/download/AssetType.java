/*
 * Kinds of downloadable asset, chosen by AssetManifest from file suffixes.
 */
package com.elvorix.download;

public enum AssetType {
	NativeLibrary,
	Assets,
	Dex,
	Unknow
}
