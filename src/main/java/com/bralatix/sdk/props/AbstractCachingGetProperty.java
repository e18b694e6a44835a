package com.bralatix.sdk.props;

import java.util.Objects;
import java.util.Set;

/**
 * Properties whose loaded values ({@link #getProperty(String, PropertyLoader, boolean)}) are kept in
 * a {@link PropertyCache}; raw values are read from the wrapped properties each time.
 *
 * @param <G> the type of the wrapped properties
 */
public abstract class AbstractCachingGetProperty<G extends GetProperty> implements GetProperty {

    protected final G props;
    protected final PropertyCache cache;

    public AbstractCachingGetProperty(G props, PropertyCache cache) {
        this.props = Objects.requireNonNull(props, "cached properties");
        this.cache = Objects.requireNonNull(cache, "property cache");
    }

    @Override
    public String getName() {
        return props.getName();
    }

    @Override
    public String fullyQualify(String name) {
        return props.fullyQualify(name);
    }

    @Override
    public final String getProperty(String name) {
        return props.getProperty(name);
    }

    @Override
    public final boolean hasProperty(String name) {
        return props.hasProperty(name);
    }

    /** Without mayUseCache the value is loaded afresh and the cache is left as it is. */
    @Override
    public final <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache) {
        if (!mayUseCache) {
            return loader.apply(name, props.getProperty(name));
        }
        return cache.get(props, name, loader);
    }

    @Override
    public final String getLocalProperty(String name) {
        return props.getLocalProperty(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return props.getPropertyNames();
    }

    @Override
    public GetProperty getDefaults() {
        return props.getDefaults();
    }

    @Override
    public GetProperty getLocals() {
        return props.getLocals();
    }

    public final PropertyCache getCache() {
        return cache;
    }

    @Override
    public String toString() {
        return "cached {" + props + "}";
    }
}
