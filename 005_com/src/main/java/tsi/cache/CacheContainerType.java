package tsi.cache;

public enum CacheContainerType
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
    public static final CacheContainerType fromCode(int code, CacheContainerType defaultValue)
    {
        for (CacheContainerType type : values())
            if (code == type.ordinal()) return type;
        return defaultValue;
    }
}
