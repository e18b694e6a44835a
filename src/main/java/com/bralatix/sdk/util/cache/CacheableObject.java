package com.bralatix.sdk.util.cache;

/** An object that can be kept in the cache; it reports its approximate size in bytes. */
public interface CacheableObject {

    /** The approximate number of bytes this object holds on the heap. */
    long bytesize();
}
