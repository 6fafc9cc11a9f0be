/*
 * A task whose execute passes only the output stream to copier.copy(OutputStream) and returns that
 * call's result; target and flush go to the CloseableTask superclass.
 */
package com.elvorix.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamCopyTask
  extends CloseableTask {

  OutputStreamCopyTask(final HttpRequest copier, final Closeable target, final boolean flush,
    final OutputStream output) {
    super(target, flush);

    this.copier = copier;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    return copier.copy(output);
  }

  @Override
  protected Object execute()
    throws IOException {
    return copier.copy(output);
  }

  private OutputStream output;
}
