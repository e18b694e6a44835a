/*
 * Forwards loader-based object reads to the GetObject that subclasses supply from delegate().
 */
package com.bralatix.sdk.props;

public abstract class ForwardingGetObject
    extends ForwardingGetProperty
    implements GetObject
{

    @Override
    protected abstract GetObject delegate();

    @Override
    public final <T> T getProperty(String propName, Loader<T> loader)
    {
        return delegate().getProperty(propName, loader);
    }

}
