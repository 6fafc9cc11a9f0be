package com.elvorix.resinject.reflect;

import java.lang.reflect.Field;

/**
 * Field reflection. Fields are searched in the class and then up its superclasses.
 */
public final class FieldAccess {

    /**
     * Returns null when no class in the chain declares the field.
     */
    public static Field findField(Class cls, String fieldName) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // keep looking in the superclass
            }
        }
        return null;
    }

    public static Object readField(Object target, String fieldName) throws IllegalAccessException {
        return readField(target, fieldName, false);
    }

    /**
     * Without forceAccess only a public field can be read.
     */
    public static Object readField(Object target, String fieldName, boolean forceAccess) throws IllegalAccessException {
        return getField(target, fieldName, forceAccess).get(target);
    }

    public static void writeField(Object target, String fieldName, Object value) throws IllegalAccessException {
        getField(target, fieldName, true).set(target, value);
    }

    private static Field getField(Object target, String fieldName, boolean forceAccess) {
        Preconditions.checkArgument(target != null, "target object must not be null");
        Field field = findField(target.getClass(), fieldName);
        Preconditions.checkArgument(field != null, "Cannot locate field %s on %s", fieldName, target.getClass());
        if (forceAccess) {
            field.setAccessible(true);
        }
        return field;
    }
}
