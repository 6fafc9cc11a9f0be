/*
 * Abstract base for a channel SDK adapter that SDKMiddleware builds by reflection and then drives.
 * Subclasses implement the JSON-string operations and the info getters, and may override the empty
 * lifecycle hooks. The default back-key handling asks for confirmation before finishing the
 * middleware's current activity.
 */
package com.elvorix.u3dplugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

//
// Base SDK
//
public abstract class SDKBase {
	protected SDKMiddleware middleware;
	
	/**
	 * Subclasses need a public constructor taking exactly an SDKMiddleware, because the middleware
	 * looks it up by that parameter type.
	 */
	public SDKBase(SDKMiddleware middleware) {
		this.middleware = middleware;
	}
	
	public void onCreate() {
	}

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

	public abstract int getPayType();
	
	public abstract int getLoginType();
	
	public abstract String getChannelInfo();
	
	public abstract void logout(String json);
	
	public abstract void changeAccount(String json);
	
	public abstract void init(String json);
	
	public abstract void login(String json);
	
	public abstract void exit(String json);
	
	public abstract void pay(String json);
	
	public abstract void emitGameEvent(String json);
	
	public abstract void didExit(String json);
	
	public void onNewIntent(Intent intent) {
	}

	/**
	 * Every key returns false, so the press is reported unhandled even when the dialog shows. The
	 * negative button only dismisses the dialog.
	 */
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(middleware.currentActivity()).setTitle("注意").setMessage("确定要退出吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							middleware.currentActivity().finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}

		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
