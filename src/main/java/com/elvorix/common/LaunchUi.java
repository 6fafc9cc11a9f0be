/*
 * Adapts launcher progress to JamLaunchActivity: step events become showTip calls, and progress
 * fractions drive a progress bar that is found on first use. A static classifier also maps the
 * active connection to a NetworkType.
 */
package com.elvorix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;

import com.elvorix.download.NetworkType;

public class LaunchUi {

    JamLaunchActivity launchActivity;
    public LaunchUi(){

    }
    LaunchUi(JamLaunchActivity launchActivity)
    {
        this.launchActivity=launchActivity;
    }


    /**
     * Returns NO when there is no active network or it is neither mobile nor Wi-Fi. Mobile
     * connections count as 4G for LTE without roaming, and as 3G for UMTS, HSDPA or EVDO_0 without
     * roaming. Every other mobile case, including roaming LTE, counts as 2G.
     */
    public static NetworkType getNetworkType(Context context)
    {
        NetworkType networkType =NetworkType.NO;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            int network = networkInfo.getType();
            switch (network) {
                case ConnectivityManager.TYPE_MOBILE:
                    int mobile = networkInfo.getSubtype();
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mobile == TelephonyManager.NETWORK_TYPE_LTE && !manager.isNetworkRoaming()) {
                        return NetworkType.M4G;
                    } else if (mobile == TelephonyManager.NETWORK_TYPE_UMTS
                            || mobile == TelephonyManager.NETWORK_TYPE_HSDPA
                            || (mobile == TelephonyManager.NETWORK_TYPE_EVDO_0 && !manager.isNetworkRoaming())) {
                        return NetworkType.M3G;
                    } else if (mobile == TelephonyManager.NETWORK_TYPE_GPRS
                            || mobile == TelephonyManager.NETWORK_TYPE_EDGE
                            || (mobile == TelephonyManager.NETWORK_TYPE_CDMA && manager.isNetworkRoaming())) {
                        return NetworkType.M2G;
                    } else
                        return NetworkType.M2G;
                // Reached only for Wi-Fi, since every path in the mobile branch returns.
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkType.WIFI;
            }
        }
        return networkType;
    }

    /**
     * On first use the bar is looked up by the name my_progress and given range 0..100 and the
     * jam_pg drawable. The fraction is then scaled and truncated, e.g. 0.375 becomes 37.
     */
    public void setProgress(float progress) {
        if(launchActivity.progressBar == null) {
            launchActivity.progressBar = (ProgressBar)launchActivity.resourceHelper.findViewByName(launchActivity.contentView, "my_progress");
            launchActivity.progressBar.setMax( 100);
            launchActivity.progressBar.setProgressDrawable(launchActivity.resourceHelper.getDrawable("jam_pg"));
        }

        launchActivity.progressBar.setProgress((int)(100.0D * (double)progress));
    }

    /**
     * Passes the step id and any extra values, such as item number and count for download steps,
     * to showTip.
     */
    public void forwardEvent(int status,Object... params)
    {
       launchActivity.showTip(status,params);


    }
}
