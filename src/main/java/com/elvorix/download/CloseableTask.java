package com.elvorix.download;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Copy task that closes its target at the end, flushing it first when asked to.
 */
abstract class CloseableTask extends IoCallable<Object> {
	private final Closeable closeable;
	private final boolean flush;

	protected CloseableTask(final Closeable closeable, final boolean flush) {
		this.closeable = closeable;
		this.flush = flush;
	}

	protected abstract Object execute() throws IOException;

	@Override
	protected Object compute() throws IOException {
		return execute();
	}

	@Override
	protected void finish() throws IOException {
		if (flush && closeable instanceof Flushable) {
			((Flushable) closeable).flush();
		}
		closeable.close();
	}
}
