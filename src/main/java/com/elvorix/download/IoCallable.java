/*
 * Adapts an I/O computation to Callable: compute runs first and finish always runs after it, and
 * checked IOExceptions are turned into the unchecked WrappedIOException.
 */
package com.elvorix.download;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
* Callable that throws an IOException when one occurs <em>and</em> provides a final step.
*/
public abstract class IoCallable<V> implements Callable<V> {

  protected IoCallable() {
  }

  /**
   * Compute value that may throw an IOException
   */
  protected abstract V compute() throws IOException;

  /**
   * Perform final step whether an exception occurred or not
   */
  protected abstract void finish() throws IOException;

  public V call() {
    boolean thrown = false;
    try {
      return compute();
    } catch (WrappedIOException e) {
        thrown = true;
        throw e;
    } catch (IOException e) {
        thrown = true;
        throw new WrappedIOException(e);
    } finally {
        try {
            // On success finish still runs after the value is computed, and an IOException from
            // finish replaces the return value with a WrappedIOException.
            finish();
        } catch (IOException e) {
            // an error from finish() does not replace an I/O error already thrown by compute()
            if (!thrown) {
                throw new WrappedIOException(e);
            }
        }
    }
  }
}
