package com.tractionsoftware.commons.util.function;

import java.util.function.Supplier;

/**
 * Helpers that build suppliers.
 */
public final class SuppliersUtil {

    private SuppliersUtil() {
    }

    public static final <T> Supplier<T> forConstantValue(final T value) {
        return () -> value;
    }

    public static final <T> Supplier<T> nullValueSupplier() {
        return () -> null;
    }
}
