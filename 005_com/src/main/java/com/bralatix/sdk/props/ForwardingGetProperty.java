package com.bralatix.sdk.props;

/**
 * Both read methods are final, so subclasses change behaviour only by choosing the delegate.
 */
public abstract class ForwardingGetProperty
    implements GetProperty2
{

    protected abstract GetProperty2 delegate();

    @Override
    public final String getProperty(String name)
    {
        return delegate().getProperty(name);
    }

    @Override
    public final String[] getPropertyNames()
    {
        return delegate().getPropertyNames();
    }

}
