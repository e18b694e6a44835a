package com.tractionsoftware.commons.util;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Null-tolerant helpers for single objects.
 */
public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /**
     * The constant of the enum type whose name equals the string, ignoring case and surrounding
     * white space, or the default when the string is null or names no constant.
     */
    public static final <E extends Enum<E>> E enumFromString(Class<E> type, String name, E defaultValue) {
        if ((name == null) || (type == null)) {
            return defaultValue;
        }
        final String trimmed = name.trim();
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(trimmed)) {
                return e;
            }
        }
        return defaultValue;
    }

    /**
     * The value, or what the supplier gives when the value is null.
     */
    public static final <T> T defaultIfNull(T value, Supplier<? extends T> defaultSupplier) {
        return (value != null) ? value : defaultSupplier.get();
    }

    /**
     * The value when the test accepts it, else what the supplier gives.
     */
    public static final <T> T defaultIfNotMatched(T value, Predicate<? super T> test, Supplier<? extends T> defaultSupplier) {
        return test.test(value) ? value : defaultSupplier.get();
    }

    /**
     * The object cast to the type when it is an instance of it, else null.
     */
    public static final <T> T castIfAssignmentCompatible(Object o, Class<T> type) {
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** The toString() of each element, in order; a null element stays null. */
    public static final String[] toStringArray(java.util.Collection<?> values) {
        return values.stream().map(v -> java.util.Objects.toString(v, null)).toArray(String[]::new);
    }

    public static final String safeToString(Object o) {
        return safeToString(o, "null");
    }

    /**
     * The object's toString(), or the default when the object is null or its toString() fails.
     */
    public static final String safeToString(Object o, String defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        try {
            return String.valueOf(o);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Combines a hash code with the hash codes of further objects, in order.
     */
    public static final int getCombinedHash(int hash, Object... others) {
        int ret = hash;
        if (others != null) {
            for (Object o : others) {
                ret = 31 * ret + Objects.hashCode(o);
            }
        }
        return ret;
    }
}
