/*
 * Fields of the version server reply, filled by AppLauncher.parseVersionConfig and used to build
 * download urls.
 */
package com.elvorix.common;

public final class VersionInfo {
    public int lvlVersion;
    public String resUrl;
    public String resQueryUrl;
}
