/*
 * Holds the negative status codes PatchTask returns for each failure stage; 0 means success.
 */
package com.elvorix.download;

/**
* Constants
*/
public final class UpdateStatus {

    // State query fails
    public static final int ERR_QUERY = -1;
    // Resource download fails
    public static final int ERR_DOWNLOAD = -2;
    // Apply patch fails
    public static final int ERR_APPLY = -3;
    // Merge md5 validation fails
    public static final int ERR_MD5 = -4;
    // Replace local file fails
    public static final int ERR_RENAME = -5;

    /**
     * Set once jamain is loaded, so later patches skip loading it.
     */
    static boolean libraryLoaded;
}
