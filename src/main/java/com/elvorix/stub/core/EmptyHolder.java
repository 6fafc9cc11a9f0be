/*
 * Declares a final class with no fields or methods.
 */
package com.elvorix.stub.core;

public final class EmptyHolder {
}
