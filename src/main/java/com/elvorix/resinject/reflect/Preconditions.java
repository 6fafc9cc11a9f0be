/*
 * Argument check that throws IllegalArgumentException, with the message formatted from its
 * arguments, when the condition is false.
 */
package com.elvorix.resinject.reflect;

final class Preconditions {

    static void checkArgument(boolean argumentState, String message, Object... messageArguments) {
        if (!argumentState) {
            throw new IllegalArgumentException(String.format(message, messageArguments));
        }
    }
}
