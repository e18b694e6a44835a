package com.bralatix.sdk.util.cache;

/** The containers a cached class can live in; the ordinal is the code stored in the cache profile settings. */
public enum BuiltInCacheContainerType {
    SERVER,
    SESSION,
    REQUEST,
    USER,
    PROJECT,
    SERVER_CRITICAL,
    PRINCIPAL_METADATA;

    /** The type whose code (ordinal) is code, or defaultValue. */
    public static final BuiltInCacheContainerType fromCode(final int code, final BuiltInCacheContainerType defaultValue) {
        for (final BuiltInCacheContainerType type : values()) {
            if (type.ordinal() == code) return type;
        }
        return defaultValue;
    }
}
