/*
 * Empty final class with no members.
 */
package com.elvorix.u3dplugins;

public final class Manifest {
}
