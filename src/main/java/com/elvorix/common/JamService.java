package com.elvorix.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvorix.report.CrashReporter;
import com.elvorix.download.AppLog;
import com.elvorix.download.AppUtils;

public class JamService extends Service {
    static final int ACTION_START = 1;
    static final int ACTION_STOP = 2;

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logDebug( ">> JamService onBind :" + intent.toString());
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.logDebug( ">> JamService onCreate ");
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug( ">> JamService onDestroy");
    }

    /**
     * Only action 1 sends crash logs to the BRHost meta-data host. A missing extra, or the null
     * intent of a sticky restart, reads as 0 and only logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug( ">> JamService onStartCommand:" + intent + " flags:" + flags + " startId:" + startId);
        int action = intent == null ? 0 : intent.getIntExtra("action", 0);

        if (action == ACTION_START) {
            AppLog.logDebug( ">> JamService Send Logs");
            CrashReporter.sendLogs(AppUtils.getMetaDataString(this, "BRHost"), this );
        }

        // The base Service returns START_STICKY, so the system may restart the service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
