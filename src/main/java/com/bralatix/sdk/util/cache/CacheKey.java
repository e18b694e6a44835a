package com.bralatix.sdk.util.cache;

/** The key of a cached object: implementations define equals and hashCode over the identifying values. */
public interface CacheKey {

    @Override
    boolean equals(Object other);

    @Override
    int hashCode();
}
