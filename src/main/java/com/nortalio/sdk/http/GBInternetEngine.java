/*
 * Sends HTTP requests through one Volley queue bound to the application context and reports each
 * outcome to an IGBNetCallback. POST sends the parameters as a form body and GET appends them to
 * the query string. Both first drop entries whose value is null. The listeners only forward to the
 * callback, so the callback runs wherever Volley delivers results, which for a default queue is
 * the main thread.
 */
package com.nortalio.sdk.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nortalio.sdk.callback.IGBNetCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求 (Volley), 结果在主线程回调
 */
public class GBInternetEngine {
    private static GBInternetEngine instance;
    private final RequestQueue queue;
    private final Context context;

    private GBInternetEngine(Context context) {
        // Holding the application context means the engine does not keep alive an Activity that
        // was passed in.
        this.context = context.getApplicationContext();
        queue = Volley.newRequestQueue(this.context);
    }

    public static synchronized GBInternetEngine getInstance(Context context) {
        // Comparing application contexts lets every Activity of one app share this engine and its
        // queue. A context from another application context builds a new engine with a fresh
        // queue.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GBInternetEngine(context);
        }
        return instance;
    }

    /**
     * A form POST. Parameters without a value are left out.
     */
    public void addPostTask(String url, Map<String, String> params, IGBNetCallback callback) {
        // The filtered copy is made now, so later changes to the caller's map never reach the
        // request.
        final Map<String, String> form = withValues(params);
        queue.add(new StringRequest(Request.Method.POST, url, listener(callback), errorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }
        });
    }

    /**
     * A GET with the parameters in the query string; params may be null.
     */
    public void addGetTask(String url, Map<String, String> params, IGBNetCallback callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // A null map gives an empty copy, so the URL goes out unchanged. Otherwise each pair is
        // encoded and appended; for example "a?x=1" with {y=2} becomes "a?x=1&y=2".
        for (Map.Entry<String, String> entry : withValues(params).entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        queue.add(new StringRequest(Request.Method.GET, builder.build().toString(), listener(callback), errorListener(callback)));
    }

    private static Map<String, String> withValues(Map<String, String> params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return map;
    }

    private static Response.Listener<String> listener(final IGBNetCallback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onResponse(response);
            }
        };
    }

    private static Response.ErrorListener errorListener(final IGBNetCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };
    }
}
