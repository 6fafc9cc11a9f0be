/*
 * Copies a Reader into a Writer in char chunks of the copier's bufferSize. After each write it
 * adds the chunk length to the copier's transferred count and fires its progressHook, and execute
 * returns the copier.
 */
package com.elvorix.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

final class CharCopyTask
  extends CloseableTask {

  CharCopyTask(final HttpRequest copier, final Closeable target, final boolean flush,
    final Reader input, final Writer output) {
    super(target, flush);

    this.copier = copier;
    this.input = input;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    final char[] buffer = new char[copier.bufferSize];
    int n = 0;
    while ((n = input.read(buffer)) != -1) {
      output.write(buffer, 0, n);
      copier.transferred += n;
      copier.progressHook.invoke();
    }
    return copier;
  }

  @Override
  public Object execute()
    throws IOException {
    final char[] buffer = new char[copier.bufferSize];
    int n = 0;
    // Example: 10,000 chars with bufferSize 4096, each read filling the buffer, give writes of
    // 4096, 4096 and 1808; transferred rises by 10,000 and the hook fires three times.
    while ((n = input.read(buffer)) != -1) {
      output.write(buffer, 0, n);
      copier.transferred += n;
      copier.progressHook.invoke();
    }
    return copier;
  }

  private Reader input;

  private Writer output;
}
