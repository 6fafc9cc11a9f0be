/*
 * Invoked once per inject call, whether or not injection took place.
 */
package com.elvorix.download;

public interface InjectCallback {
	public void onInjected(); 

}
