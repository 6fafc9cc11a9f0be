/*
 * A task that hands the whole copy to copier.copy(input, output) and returns that call's result;
 * target and flush go to the CloseableTask superclass.
 */
package com.elvorix.download;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

final class BufferedReaderWriterTask
  extends CloseableTask {

  BufferedReaderWriterTask(final HttpRequest copier, final Closeable target, final boolean flush,
    final BufferedReader input, final Writer output) {
    super(target, flush);

    this.copier = copier;
    this.input = input;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    return this.copier.copy(this.input, this.output);
  }

  @Override
  public Object execute()
    throws IOException {
    // Whatever copier.copy returns is passed straight through as the task's Object result.
    return this.copier.copy(this.input, this.output);
  }

  private BufferedReader input;

  private Writer output;
}
