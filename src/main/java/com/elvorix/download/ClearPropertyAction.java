/*
 * A PrivilegedAction that removes one system property; run returns the value it had, or null when
 * it was unset.
 */
package com.elvorix.download;

import java.security.PrivilegedAction;

final class ClearPropertyAction implements PrivilegedAction {

  ClearPropertyAction(final String key) {
    this.key = key;
  }

  private String key;

  private String clearProperty(){
	return System.clearProperty(key);  
  }

  public final Object run() {
    return System.clearProperty(key);
  }
}
