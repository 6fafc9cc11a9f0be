/*
 * Main activity that ties SDKMiddleware and PluginMiddleware to the Android lifecycle. onCreate
 * sets up AppUtils, then initializes each middleware with this activity before calling its
 * onCreate. Each other callback runs the superclass method first and then forwards only to
 * SDKMiddleware.
 */
package com.sydatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elvorix.common.JamUnityActivity;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.PluginMiddleware;
import com.elvorix.u3dplugins.SDKMiddleware;

public class UnityMainActivity extends JamUnityActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(android.graphics.PixelFormat.RGBX_8888);
		// AppUtils is set up before either middleware is initialized.
		AppUtils.init(this);
		// initialize receives this activity and runs before onCreate for each middleware.
		SDKMiddleware.getInstance().initialize(this);
		SDKMiddleware.getInstance().onCreate();
		PluginMiddleware.getInstance().initialize(this);
		PluginMiddleware.getInstance().onCreate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SDKMiddleware.getInstance().onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SDKMiddleware.getInstance().onActivityResult(requestCode, resultCode, data);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SDKMiddleware.getInstance().onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		SDKMiddleware.getInstance().onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// The superclass result is discarded; the middleware decides whether the key was handled.
		// For example, SDKInstance returns true for a first Back press.
		return SDKMiddleware.getInstance().onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SDKMiddleware.getInstance().onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		SDKMiddleware.getInstance().onRestart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SDKMiddleware.getInstance().onNewIntent(intent);
	}

}
