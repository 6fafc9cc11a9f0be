package com.elvorix.download;

/**
 * Answer of an HttpTask: stateCode 0 with the body, or a non-zero code with the cause.
 */
public interface ResponseListener {
	public void onResponse(int stateCode, String response, String errCause);
}
