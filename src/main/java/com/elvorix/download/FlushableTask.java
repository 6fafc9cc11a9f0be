package com.elvorix.download;

import java.io.Flushable;
import java.io.IOException;

/**
 * Copy task that flushes its target at the end.
 */
abstract class FlushableTask extends IoCallable<Object> {
	private final Flushable flushable;

	protected FlushableTask(final Flushable flushable) {
		this.flushable = flushable;
	}

	protected abstract Object execute() throws IOException;

	@Override
	protected Object compute() throws IOException {
		return execute();
	}

	@Override
	protected void finish() throws IOException {
		flushable.flush();
	}
}
