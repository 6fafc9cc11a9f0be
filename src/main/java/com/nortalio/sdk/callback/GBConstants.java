/*
 * Enumerates the result kinds a Result carries in its type field.
 */
package com.nortalio.sdk.callback;

public class GBConstants {

    public enum GBCallbackType {
        INIT, LOGIN, LOGOUT, PAY, VERIFY
    }
}
