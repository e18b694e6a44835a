package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;

/**
 * A synchronized tag that always synchronizes
 * on the same in-memory Object for the application,
 * so multiple requests for proxies will
 * have to wait for the first ones to be completed.
 * 
 */
public final class ProxySynchronized
    extends Synchronized
{
    public ProxySynchronized(Configuration config)
    {
        super(config);
    }


    /**
     * Every instance returns the same lock, so all proxy-synchronized blocks serialize against
     * each other.
     */
    @Override
    protected final Object getLockObject(Scope scope)
    {
        return Proxy.getReadWriteLockObject();
    }
}
