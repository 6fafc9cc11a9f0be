package com.elvorix.resinject.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * The process's current android.app.ActivityThread.
 */
public final class ActivityThreadHolder {

    public static Object get() throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        return ResourceHelper.invokeStatic(Class.forName("android.app.ActivityThread"), "currentActivityThread");
    }
}
