package com.nortalio.sdk.core;

import android.app.Activity;

/**
 * Core entry points. regionId on init selects the partition to initialise for.
 */
public interface IGBSdkAPICore {

    public void init( Activity activity, String appid, String appkey, String channel, String extinfo, int regionId);

    public void commonLogin(Activity activity, String facebookToken,String forceLogin);

    public boolean isInit();

}
