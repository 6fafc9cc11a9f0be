/*
 * Copies every character from a BufferedReader into any Appendable through a CharBuffer sized by
 * the HttpRequest's bufferSize; execute returns that HttpRequest, and target and flush go to the
 * CloseableTask superclass.
 */
package com.elvorix.download;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.CharBuffer;

final class AppendableCopyTask
  extends CloseableTask {

  AppendableCopyTask(final HttpRequest copier, final Closeable target, final boolean flush,
    final BufferedReader input, final Appendable output) {
    super(target, flush);

    this.copier = copier;
    this.input = input;
    this.output = output;
  }

  private HttpRequest copier;

  private HttpRequest copy()
    throws IOException {
    final CharBuffer buffer = CharBuffer.allocate(copier.bufferSize);
    int n;
    while (true) {
      n = input.read(buffer);
      if (n == -1)
        break;
      buffer.rewind();
      output.append(buffer, 0, n);
      buffer.rewind();
    }
    return copier;
  }

  @Override
  public Object execute()
    throws IOException {
    final CharBuffer buffer = CharBuffer.allocate(copier.bufferSize);
    int n;
    while (true) {
      n = input.read(buffer);
      if (n == -1)
        break;
      // read moved the buffer's position forward by n, and append's 0..n range is relative to the
      // position, so rewinding to 0 makes it cover exactly the chars just read.
      buffer.rewind();
      output.append(buffer, 0, n);
      // Resets the position to 0 so the next read fills the buffer from its start.
      buffer.rewind();
    }
    return copier;
  }

  private BufferedReader input;

  private Appendable output;
}
