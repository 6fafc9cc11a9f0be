/*
 * Checks and requests the permission to draw over other apps through one shared instance: callers
 * check first and, when the permission is missing, send the user to the system settings page for
 * this app.
 */
package com.nortalio.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗 (在其他应用上层显示) 权限
 */
public class PermissionFloatWindowUtils {
    private static final PermissionFloatWindowUtils instance = new PermissionFloatWindowUtils();

    public static PermissionFloatWindowUtils getInstance() {
        return instance;
    }

    public boolean checkCanShowFloatWindow(Context context) {
        // Before API 23 the permission is granted at install time, so only newer versions ask
        // Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system page where the user grants the overlay permission to this app.
     */
    public void grantShowFloatWindowPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
