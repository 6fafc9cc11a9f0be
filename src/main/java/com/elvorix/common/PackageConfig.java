/*
 * Values read from the bundled package.json and platform.json by AppLauncher.loadConfiguration.
 */
package com.elvorix.common;

public final class PackageConfig {
    public int versionCode;
    public int lvl;
    public String bdm;
    public String extra;
    public boolean enabled;
}
