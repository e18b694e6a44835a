package tsi.config;

import com.google.common.collect.ForwardingObject;

import java.util.Properties;

/**
 * Simple pass-through, intended to be used to allow specific
 * methods to be overridden.
 */
public abstract class ForwardingLoadedProperties
        extends ForwardingObject
        implements LoadedProperties
{
    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public ConfigurationFolder getFolder() {
        // Each getter forwards straight to the delegate, so a subclass only overrides what it
        // needs to change.
        return delegate().getFolder();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public String getName() {
        return delegate().getName();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public boolean isAlias() {
        return delegate().isAlias();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public String getAliasFor() {
        return delegate().getAliasFor();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public boolean inherits() {
        return delegate().inherits();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public String getInheritedFrom() {
        return delegate().getInheritedFrom();
    }

    /**
     * Passes the call up to {@link #delegate()}.
     */
    @Override
    public Properties getProperties() {
        return delegate().getProperties();
    }

    /**
     * Redeclared to narrow ForwardingObject's return type to LoadedProperties, so the forwarding
     * methods above compile.
     */
    @Override
    protected abstract LoadedProperties delegate();
}
