/*
 * Holds a private boolean flag that stays at its default false.
 */
package com.elvorix.stub.core;

public final class Defaults {
    private static boolean flag;

    static {
        Boolean.parseBoolean(null);
    }
}
