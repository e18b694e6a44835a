package com.bralatix.sdk.util.cache;

import java.util.Objects;

/** A cache key for a single value (which may be null); keys of equal values are equal. */
public final class DefaultCacheKey<T> implements CacheKey {

    private final T value;

    public DefaultCacheKey(final T value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object other) {
        return other instanceof DefaultCacheKey<?> k && Objects.equals(value, k.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
