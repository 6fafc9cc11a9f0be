/*
 * Defines an empty final class that holds no state or behavior.
 */
package com.elvorix.stub.core;

public final class EmptyStub {
}
