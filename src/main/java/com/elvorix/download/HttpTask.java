package com.elvorix.download;

import android.os.AsyncTask;

/**
 * GETs a url off the main thread and reports {code, body, error} on it. A transport failure is
 * reported as -1 with the exception text.
 */
public final class HttpTask extends AsyncTask<Void, Void, Object[]> {
	private static final int TIMEOUT = 10000;
	private String url;
	private ResponseListener listener;

	public HttpTask(String url, ResponseListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected final Object[] doInBackground(Void... params) {
		try {
			return SplashController.httpGet(url, TIMEOUT);
		} catch (Exception e) {
			AppLog.logException(e);
			return new Object[]{-1, null, e.toString()};
		}
	}

	@Override
	protected final void onPostExecute(Object[] resp) {
		listener.onResponse((Integer) resp[0], (String) resp[1], (String) resp[2]);
	}
}
