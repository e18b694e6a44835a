package com.bralatix.sdk.util.cache;

import java.util.Map;

import com.google.common.collect.ForwardingObject;

/**
 * {@link CacheStats} that hands every call on to another instance ({@link #delegate()}). The statistics are the cache's
 * types ({@link #getTypes()}), the number of objects and bytes of each type and in total, and the details of each type.
 */
public abstract class ForwardingCacheStats extends ForwardingObject implements CacheStats {

    @Override
    protected abstract CacheStats delegate();

    @Override
    public String[] getTypes() {
        return delegate().getTypes();
    }

    @Override
    public long getNumObjects(String type) {
        return delegate().getNumObjects(type);
    }

    @Override
    public long getNumBytes(String type) {
        return delegate().getNumBytes(type);
    }

    @Override
    public Map<String, String> getDetails(String type) {
        return delegate().getDetails(type);
    }

    @Override
    public long getTotalObjects() {
        return delegate().getTotalObjects();
    }

    @Override
    public long getTotalBytes() {
        return delegate().getTotalBytes();
    }
}
