/*
 * Adapts a GetObject to ObjectStore by sending string reads, name listings and loader-based reads
 * straight to the wrapped object, while the store name stays fixed.
 */
package com.bralatix.sdk.props;

import java.util.Set;

/**
 * A read-only view that passes both string reads and object loads to the wrapped GetObject.
 */
public final class GetObjectStore
    extends ReadOnlyLeafPropStore2
    implements ObjectStore
{

    private final GetObject get;

    public GetObjectStore(GetObject get)
    {
        this.get = get;
    }

    @Override
    public final String getName()
    {
        // A constant label, not taken from the wrapped GetObject.
        return "GetObjectStore";
    }

    @Override
    public final String getProperty(String name)
    {
        return this.get.getProperty(name);
    }

    @Override
    public final Set<String> getPropertyNames()
    {
        return this.get.getPropertyNames();
    }

    @Override
    public final <T> T getProperty(String propName, Loader<T> loader)
    {
        // Uses the wrapped object's two-argument Loader form of getProperty.
        return this.get.getProperty(propName, loader);
    }

}
