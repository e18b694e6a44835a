/*
 * Looks up string properties across several GetObject sources through a GetProperty2Locator, then
 * parses the raw value it finds with the loader. The sources' own object reads and caches are
 * never used.
 */
package com.bralatix.sdk.props;

import java.util.Arrays;
import java.util.Collection;

public final class GetObjectLocator extends ForwardingGetProperty
    implements GetObject
{

    private final GetProperty2Locator<GetObject> locator;

    public GetObjectLocator(GetObject get1, GetObject get2)
    {
        this(Arrays.asList(get1, get2));
    }

    public GetObjectLocator(Collection<GetObject> get)
    {
        this.locator = new GetProperty2Locator<GetObject>(get);
    }

    @Override
    protected final GetProperty2 delegate()
    {
        return this.locator;
    }

    @Override
    public final <T> T getProperty(String name, Loader<T> loader)
    {
        // A missing raw value returns null without calling the loader.
        String rawValue = this.locator.getProperty(name);
        if (rawValue == null)
        {
            return null;
        }
        return loader.load(rawValue);
    }
}
