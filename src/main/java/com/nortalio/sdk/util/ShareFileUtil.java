/*
 * Keeps string values in one private SharedPreferences file: values are written as a batch, read
 * one key at a time and wiped as a whole.
 */
package com.nortalio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 保存登录账号等信息
 */
public class ShareFileUtil {
    private static final String FILE_NAME = "nortalio_user";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setSharePreference(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously and returns only after the file is saved, so a read right
        // after it sees the new values.
        editor.commit();
    }

    /**
     * "" when the key is not kept.
     */
    public static String getSingleString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void cleanValue(Context context) {
        // clear removes every key in the file, including keys not written through
        // setSharePreference.
        getPreferences(context).edit().clear().commit();
    }
}
