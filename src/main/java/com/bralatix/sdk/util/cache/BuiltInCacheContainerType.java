package com.bralatix.sdk.util.cache;

public enum BuiltInCacheContainerType
{
    SERVER,
    SESSION,
    REQUEST,
    USER,
    PROJECT,
    /** objects which should NOT be removed during a "full" cleanup */
    SERVER_CRITICAL,
    
    /** A cache for principal metadata. */
    PRINCIPAL_METADATA;

    /**
     * The code is the ordinal, so reordering or inserting constants changes stored codes. An
     * unknown code gives defaultValue.
     */
    public static final BuiltInCacheContainerType fromCode(int code, BuiltInCacheContainerType defaultValue)
    {
        for (BuiltInCacheContainerType type : values())
            if (code == type.ordinal()) return type;
        return defaultValue;
    }
}
