package com.elvorix.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the listener on the main thread after a delay, once or several times in a row.
 */
public final class DelayTask implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DelayListener listener;
	private long delayMs;
	private int remaining;

	public DelayTask(DelayListener listener) {
		this.listener = listener;
	}

	public final void execute(long delayMs) {
		execute(delayMs, 1);
	}

	public final void execute(long delayMs, int times) {
		this.delayMs = delayMs;
		this.remaining = times;
		handler.postDelayed(this, delayMs);
	}

	@Override
	public final void run() {
		remaining--;
		listener.onProgress();
		if (remaining > 0) {
			handler.postDelayed(this, delayMs);
		}
	}
}
