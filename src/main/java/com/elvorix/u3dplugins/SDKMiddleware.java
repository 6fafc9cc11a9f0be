/*
 * Singleton bridge between the Unity game and one channel SDK adapter. initialize reads the
 * SDKInstance class name from manifest meta-data and builds that SDKBase subclass by reflection.
 * Requests from the game and results from the adapter are both posted as Messages to a main-looper
 * handler, which either calls the adapter or forwards the string to the Unity callback object.
 * Static entry points go through the instance field, so getInstance must run before any of them,
 * and initialize before any request is handled. Lifecycle calls are passed straight to the
 * adapter.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SDKMiddleware {
	private static SDKMiddleware instance;
	/**
	 * Name of the Unity GameObject that receives results; setUnityCallbackObject replaces it for
	 * all later messages.
	 */
	private static String u3dCallbackObject = "PlatformUtils";
	
	private static String bridgePackage = "com.sydatix.sdkbridge";

	public static final int SDK_LOGIN_BY_PASSWD = 0;
	public static final int SDK_LOGIN_BY_TOKEN = 1;

	public static final int SDK_EVENT_METHOD_SUBMIT_ROLE_LOGIN = 0;
	public static final int SDK_EVENT_METHOD_SUBMIT_ROLE_LEVELUP = 1;
	
	public static final int SDK_PAY_SUCCESS = 0;
	public static final int SDK_PAY_FAIL = 1;
	public static final int SDK_PAY_CANCEL = 2;
	public static final int SDK_PAY_LIST_SUCCESS = 3;
	public static final int SDK_PAY_LIST_FAIL = 4;
	

	private UnityPlayerActivity activity;

	/**
	 * Set only by initialize; every handle and lifecycle method dereferences it.
	 */
	private SDKBase sdkInstance;

	/**
	 * Each request method only queues its message and returns 0 at once. The adapter runs later on
	 * the UI thread, so the 0 says nothing about the outcome.
	 */
	public static int initSDK(String json) {
		AppUtils.logD("call init sdk :" + json);
		sendUIMessage(MSG_INITSDK, json);
		return 0;
	}
	
	public static int logout(String json) {
		sendUIMessage(MSG_LOGOUT, json);
		return 0;
	}
	
	public static int changeAccount(String json) {
		sendUIMessage(MSG_CHANGE_ACCOUNT, json);
		return 0;
	}
	
	public static int login(String json) {
		sendUIMessage(MSG_LOGIN, json);
		return 0;
	}

	public static int exit(String json) {
		sendUIMessage(MSG_EXIT, json);
		return 0;
	}
	
	public static int pay(String json) {
		sendUIMessage(MSG_PAY, json);
		return 0;
	}
	
	public static int emitGameEvent(String json) {
		sendUIMessage(MSG_GAME_EVENT, json);
		return 0;
	}
	
	public static int didExitSDK(String json) {
		sendUIMessage(MSG_DID_EXIT, json);
		return 0;
	}
	
	
	public static void setUnityCallbackObject(String callbackObject) {
		u3dCallbackObject = callbackObject;
	}
	
	/**
	 * The on* methods are the adapter's result path. They may be called from any thread; they
	 * queue the message, and the handler forwards it to Unity on the main thread.
	 */
	public static void onLogin(String msg) {
		sendUIMessage(MSG_LOGIN_RESULT, msg);
	}
	
	public static void onLogout(String msg) {
		sendUIMessage(MSG_LOGOUT_RESULT, msg);
	}
	
	public static void onChangeAccount(String msg) {
		sendUIMessage(MSG_CHANGE_ACCOUNT_RESULT, msg);
	}
	
	public static void onSDKExit(String msg) {
		sendUIMessage(MSG_EXIT_RESULT, msg);
	}
	
	public static void onDidSDKExit(String msg) {
		sendUIMessage(MSG_DID_EXIT_RESULT, msg);
	}
	
	public static void onEmitGameEvent(String msg) {
		sendUIMessage(MSG_GAME_EVENT_RESULT, msg);
	}
	
	public static void onPay(String msg) {
		sendUIMessage(MSG_PAY_RESULT, msg);
	}
	
	public static void onInitSDK(String msg) {
		sendUIMessage(MSG_INITSDK_RESULT, msg);
	}
	
	// UI 线程消息处理
	private static final int MSG_LOGIN = 1;
	private static final int MSG_LOGOUT = 2;
	private static final int MSG_CHANGE_ACCOUNT = 3;
	private static final int MSG_PAY = 4;
	private static final int MSG_GAME_EVENT = 5;
	private static final int MSG_DID_EXIT = 6;
	private static final int MSG_EXIT = 7;
	private static final int MSG_INITSDK = 8;
	
	// 来自SDK的消息
	private static final int MSG_LOGIN_RESULT = 101;
	/**
	 * Each result code is its request code plus 100, so 102 pairs with MSG_LOGOUT = 2.
	 */
	private static final int MSG_LOGOUT_RESULT = 102;
	private static final int MSG_CHANGE_ACCOUNT_RESULT = 103;
	private static final int MSG_PAY_RESULT = 104;
	private static final int MSG_GAME_EVENT_RESULT = 105;
	private static final int MSG_DID_EXIT_RESULT = 106;
	private static final int MSG_EXIT_RESULT = 107;
	private static final int MSG_INITSDK_RESULT = 108;
	
	/**
	 * Bound to the main looper: sendUIMessage queues each message there, so this runs on the UI
	 * thread whatever thread called. Every case goes through the static instance.
	 */
	private Handler uiMsgHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOGIN:
				instance.handleLogin((String)msg.obj);
				break;
			case MSG_LOGOUT:
				instance.handleLogout((String)msg.obj);
				break;
			case MSG_CHANGE_ACCOUNT:
				instance.handleChangeAccount((String)msg.obj);
				break;
			case MSG_PAY:
				instance.handlePay((String)msg.obj);
				break;
			case MSG_GAME_EVENT:
				instance.handleEmitGameEvent((String)msg.obj);
				break;
			case MSG_DID_EXIT:
				instance.handleDidExit((String)msg.obj);
				break;
			case MSG_EXIT:
				instance.handleExit((String)msg.obj);
				break;
			case MSG_INITSDK:
				instance.handleInitSDK((String)msg.obj);
				break;
			// -------------------------------------------------
			case MSG_LOGIN_RESULT:
				// These method names must exist on the Unity callback object. Each result passes
				// through sendUnityMessage, which drops it until initialize has set the activity.
				instance.sendUnityMessage("OnLoginResult", (String)msg.obj);
				break;
			case MSG_LOGOUT_RESULT:
				instance.sendUnityMessage("OnLogoutResult", (String)msg.obj);
				break;
			case MSG_PAY_RESULT:
				instance.sendUnityMessage("OnPayResult", (String)msg.obj);
				break;
			case MSG_EXIT_RESULT:
				instance.sendUnityMessage("OnExitSDKResult", (String)msg.obj);
				break;
			case MSG_DID_EXIT_RESULT:
				instance.sendUnityMessage("OnDidExitSDKResult", (String)msg.obj);
				break;
			case MSG_CHANGE_ACCOUNT_RESULT:
				instance.sendUnityMessage("OnChangeAccountResult", (String)msg.obj);
				break;
			case MSG_INITSDK_RESULT:
				instance.sendUnityMessage("OnInitSDKResult", (String)msg.obj);
				break;
			case MSG_GAME_EVENT_RESULT:
				instance.sendUnityMessage("OnEmitGameEventResult", (String)msg.obj);
				break;
			default:
				AppUtils.logE("Unknow message code:" + msg.what + " for ui message handler");
				break;
			}
		}
	};
	
	/**
	 * A non-null activity stands for initialize having run; the string is passed to Unity
	 * unchanged.
	 */
	private void sendUnityMessage(String method, String msg) {
		if(activity!=null) {
			UnityPlayer.UnitySendMessage(u3dCallbackObject, method, msg);
		}
	}
	
	/**
	 * Dereferences the static instance, so calling any entry point before getInstance throws
	 * NullPointerException.
	 */
	private static void sendUIMessage(int what, Object obj) {
		Message msg = instance.uiMsgHandler.obtainMessage(what);
		msg.obj = obj;
		// Messages are queued at the current time on one looper, so requests and results are
		// handled in call order.
		instance.uiMsgHandler.sendMessage(msg);
	}
	
	private void handleLogout(String json) {
		sdkInstance.logout(json);
	}
	
	private void handleChangeAccount(String json) {
		sdkInstance.changeAccount(json);
	}

	private void handleLogin(String json) {
		sdkInstance.login(json);
	}
	
	private void handleInitSDK(String json) {
		sdkInstance.init(json);
	}

	private void handleExit(String json) {
		sdkInstance.exit(json);
	}

	private void handlePay(String json) {
		sdkInstance.pay(json);
	}

	private void handleEmitGameEvent(String json) {
		sdkInstance.emitGameEvent(json);
	}
	
	private void handleDidExit(String json) {
		sdkInstance.didExit(json);
	}
	
	public static SDKMiddleware getInstance() {
		if (instance == null)
			instance = new SDKMiddleware();

		return instance;
	}

	/**
	 * The SDKInstance meta-data must name a fully qualified class that extends SDKBase and has a
	 * public constructor taking SDKMiddleware. Any listed reflection failure is only printed and
	 * leaves sdkInstance unset.
	 */
	public void initialize(UnityPlayerActivity act) {
		activity = act;

		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			String sdkInstanceClsName = appInfo.metaData.getString("SDKInstance");
			
			Class<?> cls = Class.forName(sdkInstanceClsName);
			// getClass() is the runtime class of this object, so the adapter's constructor
			// parameter must match it exactly.
			Constructor<?> ctor = cls.getConstructor(getClass());
			
			sdkInstance = (SDKBase)ctor.newInstance(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取渠道参数
	 */
	public static String getSDKChannelInfo() {
		// Unlike the request methods this is synchronous: the adapter runs on the caller's thread.
		return instance.sdkInstance.getChannelInfo();
	}

	/**
	  * 获取SDK的支付方式
	  */
	public static int getSDKPayType() {
		return instance.sdkInstance.getPayType();
	}

	/**
	  * 获取SDK的登录方式
	  */
	public static int getSDKLoginType() {
		return instance.sdkInstance.getLoginType();
	}
	
	/**
	 * Adapters use this for dialogs and for finishing; it is null before initialize.
	 */
	public UnityPlayerActivity currentActivity() {
		return activity;
	}

	/**
	 * Lifecycle hooks delegate directly on the calling thread, with no queueing.
	 */
	public void onCreate() {
		sdkInstance.onCreate();
	}

	public void onStart() {
		sdkInstance.onStart();
	}

	public void onRestart() {
		sdkInstance.onRestart();
	}


	public void onPause() {
		sdkInstance.onPause();
	}

	public void onStop() {
		sdkInstance.onStop();
	}

	public void onDestroy() {
		sdkInstance.onDestroy();
	}

	public void onNewIntent(Intent intent) {
		sdkInstance.onNewIntent(intent);
	}

	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		
		// The adapter's result is returned, so with the base behavior every key reports false.
		return sdkInstance.onKeyDown(nKeyCode, event);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		sdkInstance.onActivityResult(requestCode, resultCode, data);
	}
}
