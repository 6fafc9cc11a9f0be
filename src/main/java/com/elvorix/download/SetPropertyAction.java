/*
 * A PrivilegedAction that sets one system property to the stored value; run returns the previous
 * value, or null when there was none.
 */
package com.elvorix.download;

import java.security.PrivilegedAction;

final class SetPropertyAction implements PrivilegedAction {
	
  SetPropertyAction(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  private String key;

  private String value;
  
  private String applyProperty(){
    return System.setProperty(key, value);
  }

  /**
   * System.setProperty throws NullPointerException for a null key or value.
   */
  public final Object run() {
    return System.setProperty(key, value);
  }
}
