package com.bralatix.sdk.util.cache;

/**
 * The settings the cache consults for one class of data (size, container, lifetime, validity, references). The 7.0
 * code base declares the same interface as tsi.cache.CacheableProfile, which this one extends so that both views agree:
 * the 7.0 container code and byte size come from the container type and the estimated object size.
 */
public interface CacheableProfile extends tsi.cache.CacheableProfile {

    /** The container in which the objects of this profile are stored. */
    BuiltInCacheContainerType getContainerType();

    /** The estimated byte size of one object of this profile. */
    long getEstimatedObjectByteSize();

    /** The 7.0 container code (see {@link BuiltInCacheContainerType#fromCode(int, BuiltInCacheContainerType)}). */
    @Override
    default int getContainer() {
        return getContainerType().ordinal();
    }

    @Override
    default long bytesize() {
        return getEstimatedObjectByteSize();
    }
}
