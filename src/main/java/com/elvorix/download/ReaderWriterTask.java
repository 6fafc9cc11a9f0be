/*
 * A task built on FlushableTask, given a Flushable target and no flush flag; execute returns
 * copier.copy(input, output) for its Reader and Writer.
 */
package com.elvorix.download;

import java.io.Flushable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

final class ReaderWriterTask
  extends FlushableTask {

  ReaderWriterTask(final HttpRequest copier, final Flushable target, final Reader input,
    final Writer output) {
    super(target);

    this.copier = copier;
    this.input = input;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    return copier.copy(input, output);
  }

  @Override
  protected Object execute()
    throws IOException {
    return copier.copy(input, output);
  }

  private Reader input;

  private Writer output;
}
