/*
 * Looks up string and mipmap resource ids by name in the app's own package at run time.
 */
package com.nortalio.sdk.util;

import android.content.Context;

/**
 * 按名字查找应用包里的资源
 */
public class ResourceUtil {

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getMipmapId(Context context, String name) {
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    public static String getStrByRes(Context context, String name) {
        // An unknown name gives id 0 from getIdentifier, and getString then throws
        // Resources.NotFoundException.
        return context.getString(getStringId(context, name));
    }
}
