/*
 * Copies an InputStream into an OutputStream in byte chunks of the copier's bufferSize. After each
 * write it adds the chunk length to the copier's transferred count and fires its progressHook, and
 * execute returns the copier.
 */
package com.elvorix.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamCopyTask
  extends CloseableTask {

  StreamCopyTask(final HttpRequest copier, final Closeable target, final boolean flush,
    final InputStream input, final OutputStream output) {
    super(target, flush);

    this.copier = copier;
    this.input = input;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    final byte[] buffer = new byte[copier.bufferSize];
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
    final byte[] buffer = new byte[copier.bufferSize];
    int n = 0;
    // Example: a 20,000-byte stream with bufferSize 8192, each read filling the buffer, gives
    // writes of 8192, 8192 and 3616; transferred rises by 20,000 and the hook fires three times,
    // each before the next read.
    while ((n = input.read(buffer)) != -1) {
      output.write(buffer, 0, n);
      copier.transferred += n;
      copier.progressHook.invoke();
    }
    return copier;
  }

  private InputStream input;

  private OutputStream output;
}
