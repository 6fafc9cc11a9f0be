/*
 * Implements SDKBase without an external SDK. init reports success to SDKMiddleware at once,
 * getChannelInfo returns the fixed channel "editor", and the login, logout, exit, event and
 * payment methods do nothing. onCreate logs storage, memory and GLES details.
 */
package com.sydatix;

import android.os.Build;
import android.os.Environment;

import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.SDKBase;
import com.elvorix.u3dplugins.SDKMiddleware;

public class SDKInstanceNormal extends SDKBase {

    public SDKInstanceNormal(SDKMiddleware middleware) {
        super(middleware);
    }

    @Override
    public int getPayType() {
        // SDKInstance returns 1 for the same query.
        return 0;
    }

    @Override
    public int getLoginType() {
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base onCreate, purely for diagnostic logging.
        logDeviceInfo();
    }

    // 输出存储、内存与 GLES 信息
    void logDeviceInfo() {
        // Below GINGERBREAD the whole block is skipped and nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            AppUtils.logD("Environment.isExternalStorageEmulated():" + Environment.isExternalStorageEmulated());
            AppUtils.logD("Environment.isExternalStorageRemovable():" + Environment.isExternalStorageRemovable());
            AppUtils.logD("Environment.getExternalStorageDirectory():" + Environment.getExternalStorageDirectory());
            AppUtils.logD("Environment.getDataDirectory():" + Environment.getDataDirectory());
            AppUtils.logD("Environment.getDownloadCacheDirectory():" + Environment.getDownloadCacheDirectory());

            // Free bytes on the data and system partitions, as reported by File.getFreeSpace.
            AppUtils.logD("Environment.getDataDirectory().getFreeSpace():" + Environment.getDataDirectory().getFreeSpace());
            AppUtils.logD("Environment.getRootDirectory().getFreeSpace():" + Environment.getRootDirectory().getFreeSpace());
            AppUtils.logD("System Memory Available:" + AppUtils.getAvailMemory());
            AppUtils.logD("App Memory Alloced:" + AppUtils.getAppMemory());
            AppUtils.logD("System Total Memory:" + AppUtils.getTotalMemory());
            AppUtils.logD("GLES Version:" + AppUtils.getGLESVersion());
        }


    }

    @Override
    public void init(String params) {
        // Success is reported synchronously, so middleware initialization completes without
        // waiting on anything.
        SDKMiddleware.onInitSDK(AppUtils.wrapToJson("result", 0));
    }

    @Override
    public String getChannelInfo() {
        return AppUtils.wrapToJson("channelName", "editor");
    }

    @Override
    public void login(String params) {
    }

    @Override
    public void logout(String params) {

    }

    @Override
    public void changeAccount(String params) {

    }

    @Override
    public void exit(String params) {

    }

    @Override
    public void didExit(String params) {

    }

    @Override
    public void emitGameEvent(String params) {

    }

    @Override
    public void pay(String params) {

    }
}
