package cn.jpush.android.data;

/**
 * Stand-in for the JPush push service's local notification (the service can't be had here):
 * a plain holder of what the game gives it.
 */
public class JPushLocalNotification {
    private long notificationId;
    private String content;
    private String extras;

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
