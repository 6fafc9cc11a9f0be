/*
 * Array and class helpers for the reflective invoke methods in ResourceHelper. They turn null or
 * empty argument arrays into shared empty arrays and derive parameter types from argument values.
 * getAllInterfaces collects a class's full interface set.
 */
package com.elvorix.resinject.reflect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public final class ReflectUtil {

    private static Object[] emptyObjects = new Object[0];
    static final Class[] emptyClasses = new Class[0];

    /**
     * Returns every interface of the class, of its superclasses and of their superinterfaces, in
     * first-seen order and without duplicates. Returns null for a null class.
     */
    public static List getAllInterfaces(Class klass) {
        if (klass == null) {
            return null;
        }

        LinkedHashSet interfaces = new LinkedHashSet();
        collectInterfaces(klass, interfaces);

        return new ArrayList(interfaces);
    }

    private static void collectInterfaces(Class klass, HashSet collected) {
        while (klass != null) {
            for (Class i : klass.getInterfaces()) {
                // add returns false for an interface already seen, so a shared superinterface is
                // walked only once.
                if (collected.add(i)) {
                    collectInterfaces(i, collected);
                }
            }

            klass = klass.getSuperclass();
        }
    }

    /**
     * Returns true unless one side is null while the other has elements, or both are non-null with
     * different lengths. A null array therefore matches an empty one.
     */
    static boolean argsMatch(Object[] thisArgs, Object[] thatArgs) {
        return !((thisArgs == null) && (thatArgs != null) && (thatArgs.length > 0))
                && !((thatArgs == null) && (thisArgs != null) && (thisArgs.length > 0))
                && !((thisArgs != null) && (thatArgs != null) && (thisArgs.length != thatArgs.length));

    }

    static Class[] orEmptyClasses(Class[] args) {
        return ((args == null) || (args.length == 0))
                ? emptyClasses
                : args;
    }

    /**
     * Null input gives null, empty input gives the shared empty array, and a null element gives a
     * null entry.
     */
    static Class[] classesOf(Object... objects) {
        Class[] args = null;

        if (objects != null) {
            if (objects.length == 0) {
                args = emptyClasses;
            } else {
                args = new Class[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    // Runtime classes are used, so an Integer argument maps to Integer.class and
                    // never to int.class.
                    args[i] = (objects[i] == null) ? null : objects[i].getClass();
                }
            }
        }

        return args;
    }


    static Object[] orEmptyObjects(Object[] objects) {

        if ((objects == null) || (objects.length == 0)) {
            return emptyObjects;
        } else {
            return objects;
        }
    }
}
