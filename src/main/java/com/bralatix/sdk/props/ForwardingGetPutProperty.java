package com.bralatix.sdk.props;

import java.util.Set;

/**
 * Base for a {@link GetPutProperty} that hands reads and writes on to another one, its
 * {@link #delegate()}.
 */
public abstract class ForwardingGetPutProperty implements GetPutProperty {

    protected abstract GetPutProperty delegate();

    /** Whether {@link #delegate()} gives the same properties each time. */
    protected boolean isStaticallySpecifiedDelegate() {
        return false;
    }

    @Override
    public String getName() {
        return delegate().getName();
    }

    @Override
    public String fullyQualify(String name) {
        return delegate().fullyQualify(name);
    }

    @Override
    public String getProperty(String name) {
        return delegate().getProperty(name);
    }

    @Override
    public boolean hasProperty(String name) {
        return delegate().hasProperty(name);
    }

    @Override
    public <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache) {
        return delegate().getProperty(name, loader, mayUseCache);
    }

    @Override
    public String getLocalProperty(String name) {
        return delegate().getLocalProperty(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return delegate().getPropertyNames();
    }

    @Override
    public GetProperty getDefaults() {
        return delegate().getDefaults();
    }

    @Override
    public GetProperty getLocals() {
        return delegate().getLocals();
    }

    @Override
    public void putProperty(String name, String value) {
        delegate().putProperty(name, value);
    }

    @Override
    public void removeProperty(String name) {
        delegate().removeProperty(name);
    }

    @Override
    public String toString() {
        return "GetPutProperty: fwd {" + delegate() + "}";
    }
}
