package com.elvorix.download;

/**
* Constants
*/
public final class UpdateStatus {

    // State query fails
    private static int ERR_QUERY = -1;
    // Resource download fails
    private static int ERR_DOWNLOAD = -2;
    // Apply patch fails
    private static int ERR_APPLY = -3;
    // Merge md5 validation fails
    private static int ERR_MD5 = -4;
    // Replace local file fails
    private static int ERR_RENAME = -5;

    static boolean libraryLoaded;
}
