/*
 * Single-method callback interface for an action to run.
 */
package com.elvorix.download;

public interface Executable {
	public void perform();
}
