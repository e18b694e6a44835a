/*
 * Forwards each GetProperty read to the object delegate() returns, so a subclass picks the backing
 * properties by overriding that one method. delegate() is called afresh on every read, so
 * consecutive reads may reach different stores.
 */
package com.bralatix.sdk.props;

import java.util.Set;

/**
 * Hands every read on to the properties given by {@link #delegate()}.
 */
public abstract class ForwardingGetProperty
    implements GetProperty
{

    /**
     * Not cached here; a subclass that returns another object later redirects all following reads.
     */
    protected abstract GetProperty delegate();

    /** Whether {@link #delegate()} gives the same properties each time. */
    protected boolean isStaticallySpecifiedDelegate()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return delegate().getName();
    }

    @Override
    public String getProperty(String name)
    {
        return delegate().getProperty(name);
    }

    @Override
    public <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache)
    {
        // Loader and mayUseCache pass through unchanged, leaving any caching to the delegate.
        return delegate().getProperty(name, loader, mayUseCache);
    }

    @Override
    public String getLocalProperty(String name)
    {
        return delegate().getLocalProperty(name);
    }

    @Override
    public Set<String> getPropertyNames()
    {
        return delegate().getPropertyNames();
    }

    @Override
    public GetProperty getDefaults()
    {
        return delegate().getDefaults();
    }

    @Override
    public GetProperty getLocals()
    {
        return delegate().getLocals();
    }

}
