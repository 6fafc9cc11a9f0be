/*
 * Gets a network request's outcome: the response body as text, or Volley's error.
 */
package com.nortalio.sdk.callback;

import com.android.volley.VolleyError;

/**
 * 网络请求回调
 */
public interface IGBNetCallback {

    void onResponse(String response);

    void onError(VolleyError error);
}
