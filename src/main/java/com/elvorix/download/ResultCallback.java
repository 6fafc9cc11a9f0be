package com.elvorix.download;

// Patch application result callback
/**
* 功能回调
*/
public interface ResultCallback {

    /**
     * 回调界面
     */
    public void onResult(int resultCode, Object[] result);
}
