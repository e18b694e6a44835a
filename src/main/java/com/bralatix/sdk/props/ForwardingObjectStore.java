/*
 * Forwards loader-based reads to the ObjectStore from delegate(), and here getProperty stays
 * overridable.
 */
package com.bralatix.sdk.props;

public abstract class ForwardingObjectStore
    extends ForwardingPropStore
    implements ObjectStore
{

    @Override
    public <T> T getProperty(String propName, Loader<T> loader)
    {
        return delegate().getProperty(propName, loader);
    }

    @Override
    protected abstract ObjectStore delegate();

}
