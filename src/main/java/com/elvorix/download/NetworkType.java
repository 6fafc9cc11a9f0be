package com.elvorix.download;

public enum NetworkType {
	NO, WIFI, M2G, M3G, M4G, OTHER
}
