/*
 * Singleton that forwards push-service requests from the game to JPush and starts the GCloud voice
 * engine in onCreate. The requests are setting an alias or tags and adding or removing local
 * notifications. Static entry points wrap their argument in a Message, and mHandler performs the
 * JPush call with the activity stored by initialize, so initialize must run before any queued
 * message is handled. The DisablePlugins manifest flag, read in initialize, turns both the handler
 * and onCreate into no-ops.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class PluginMiddleware {
	/**
	 * Message codes handled by mHandler; code 5 is matched but does nothing.
	 */
	private static final int MSG_DEL_LOCALNOTIFICATION = 4;
	private static final int MSG_ADD_LOCALNOTIFICATION = 3;
	private static final int MSG_SET_TAGS = 2;
	private static final int MSG_TRACK_ANALYTICS = 5;
	private static final int MSG_SET_ALIAS = 1;
	private static PluginMiddleware instance;
	private UnityPlayerActivity activity;
	
	/**
	 * Holds the DisablePlugins meta-data value. True makes mHandler drop every message and
	 * onCreate skip voice init. It is public and static, so it can also be set outside initialize.
	 */
	public static boolean disable = false;
	
	public void initialize(UnityPlayerActivity act) {
		activity = act;
		
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key leaves the flag false.
			disable = appInfo.metaData.getBoolean("DisablePlugins");
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.logD(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Created lazily on first use. The static senders call this, so the handler exists even before
	 * initialize.
	 */
	public static PluginMiddleware getInstance()
	{
		if(instance==null)
			instance = new PluginMiddleware();
		
		return instance;
	}
	
	public static void jpushSetAlias(String alias)
	{
		sendMessage(MSG_SET_ALIAS, alias);
	}

	private static void sendMessage(int what, Object obj)
	{
		// Queues the message on the singleton's handler. It is handled later on the thread whose
		// Looper that handler was bound to, not inside the caller.
		getInstance().mHandler.sendMessage(getInstance().mHandler.obtainMessage(what, obj));
	}
	
	public static void sensorsAnalyticsTrack(String event, String props) {
	}
	
	/**
	 * tags is a comma-separated list.
	 */
	public static void jpushSetTags(String tags)
	{
		// Splits on commas into an insertion-ordered set, so "a,b,a" becomes [a, b]. Parts are not
		// trimmed, so "a, b" keeps " b".
		sendMessage(MSG_SET_TAGS, new LinkedHashSet<String>(Arrays.asList(tags.split(","))));
	}
	
	/**
	 * uid is the notification id as a decimal string; type, icon and ringtone go into its extras.
	 */
	public static void jpushAddLocalNotification(String uid, String content, String type, int icon, int ringtone){
		// Built on the caller's thread; only the add call is deferred to the handler.
		JPushLocalNotification notification = new JPushLocalNotification();
		// A non-decimal uid throws NumberFormatException here, on the caller's thread, before
		// anything is queued.
		notification.setNotificationId(Long.parseLong(uid));
		notification.setContent(content);
		// Extras become a JSON string such as {"type":"t","icon":2,"ringtone":0}.
		notification.setExtras(AppUtils.wrapToJson("type", type, "icon", icon, "ringtone", ringtone));
		sendMessage(MSG_ADD_LOCALNOTIFICATION, notification);
	}

	public static void jpushDeleteLocalNotification(String uid){
		// The uid stays a string until the handler parses it, so a bad value fails there and not
		// here.
		sendMessage(MSG_DEL_LOCALNOTIFICATION, uid);
	}
    
	/**
	 * Passed with the MSG_SET_ALIAS request. It logs success for code 0 and the error code
	 * otherwise.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {  
        @Override  
        public void gotResult(int code, String tag, Set<String> set) {  
            String msg = null;  
            switch (code) {  
            case 0:  
                msg = "Set tag success";  
                break;  
                   
            default:  
                msg = "Set tag" + ", Failed with errorCode = " + code;  
            }  
            AppUtils.logD(msg);  
        }  
    };  
      
    /**
     * Passed with the MSG_SET_TAGS request, with the same logging rule.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {  
        @Override  
        public void gotResult(int code, String alias, Set<String> tags) {  
            String msg = null;  
            switch (code) {  
            case 0:  
                msg = "Set alias success";  
                break;  
                   
            default:  
                msg = "Set alias" + ", Failed with errorCode = " + code;  
            }  
            AppUtils.logD(msg);  
        }  
    };  
	
    /**
     * Built without an explicit Looper, so it binds to the thread that first constructs the
     * singleton, and every JPush call below runs there.
     */
    private final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(android.os.Message msg) {  
        	super.handleMessage(msg);
        	// The flag is checked when a message is handled, so messages queued before initialize
        	// are still dropped if the flag ends up true.
        	if(disable) return;
        	
            switch (msg.what) {  
            case MSG_SET_ALIAS:
                AppUtils.logD("Set alias in handler.");
                // Only the alias is passed here with tags null; MSG_SET_TAGS does the reverse.
                JPushInterface.setAliasAndTags(activity.getApplicationContext(), (String) msg.obj, null, mAliasCallback);  
                break;  
                   
            case MSG_SET_TAGS:  
                AppUtils.logD("Set tags in handler.");  
                JPushInterface.setAliasAndTags(activity.getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);                  
                break;  
                 
            case MSG_ADD_LOCALNOTIFICATION:  
                AppUtils.logD("Add local notification.");  
                JPushInterface.addLocalNotification(activity.getApplicationContext(), (JPushLocalNotification) msg.obj);                  
                break;  
                 
            case MSG_DEL_LOCALNOTIFICATION:  
                AppUtils.logD("Delete local notification.");
                // The uid is parsed here, so a non-numeric value throws on the handler's thread.
                JPushInterface.removeLocalNotification(activity.getApplicationContext(), Long.parseLong((String) msg.obj));
                break;  
            case MSG_TRACK_ANALYTICS:
                break;
                
            default:  
                AppUtils.logD("Unhandled msg - " + msg.what);  
            }  
        }  
    };
    
	/**
	 * Initializes the voice engine with the app context and the activity. It is skipped when
	 * disable is true, so initialize must run first, both to honor the flag and to set activity.
	 */
	public void onCreate() {
		if(disable)
            return;
        
		 // 初始化云语音  
        GCloudVoiceEngine voiceEngine = GCloudVoiceEngine.getInstance();  
        voiceEngine.init(activity.getApplicationContext(), activity);
        
		AppUtils.logD("GCloudVoiceEngine inited!");
	}

	/**
	 * The remaining lifecycle hooks are empty, and onKeyDown reports every key as unhandled.
	 */
	public void onStart() {
	}

	public void onRestart() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		return false;
	}

}
