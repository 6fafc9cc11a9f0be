/*
 * Unlike the JPush SDK, nothing reaches a push server and no notification is ever scheduled, and
 * the alias/tags callback runs inside the call instead of after a server reply.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the JPush push service (the service can't be had here). It keeps the alias, the
 * tags and the local notifications it is given, and answers each alias/tags call with code 0.
 */
public class JPushInterface {
    public static String alias;
    public static Set<String> tags;
    public static final Map<Long, JPushLocalNotification> notifications = new LinkedHashMap<Long, JPushLocalNotification>();

    /** A null alias or null tags leave the kept value as it is. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (alias != null) {
            JPushInterface.alias = alias;
        }
        if (tags != null) {
            JPushInterface.tags = tags;
        }
        Log.i("JPush", "alias " + JPushInterface.alias + " tags " + JPushInterface.tags);
        if (callback != null) {
            callback.gotResult(0, JPushInterface.alias, JPushInterface.tags);
        }
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        notifications.put(notification.getNotificationId(), notification);
        Log.i("JPush", "local notification " + notification.getNotificationId() + ": " + notification.getContent());
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        notifications.remove(notificationId);
        Log.i("JPush", "removed local notification " + notificationId);
    }
}
