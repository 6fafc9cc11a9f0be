/*
 * Carries an IOException through code that may throw only unchecked exceptions, as IoCallable.call
 * does.
 */
package com.elvorix.download;

import java.io.IOException;

/**
* Occurs when an IOException occurs in one of the methods of {@link IoCallable}.
*/
public final class WrappedIOException extends RuntimeException {

  /**
   * serial version uid
   */
  private static final long serialVersionUID = -1170466989781746231L;

  public WrappedIOException(final IOException cause) {
    super(cause);
  }

  /**
   * Get cause of IO error
   */
  private IOException getIoCause() {
    // The cast holds because the only constructor takes an IOException cause.
    return (IOException) super.getCause();
  }
}
