/*
 * Application subclass that adds nothing to the default onCreate.
 */
package com.sydatix;

import android.app.Application;

public class UnityApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();		
	}
}
