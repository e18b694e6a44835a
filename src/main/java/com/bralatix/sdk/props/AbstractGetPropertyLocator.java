package com.bralatix.sdk.props;

import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Properties read from the locals first and from the defaults where the locals hold no value.
 *
 * @param <G> the type of the local properties
 */
public class AbstractGetPropertyLocator<G extends GetProperty> implements GetProperty {

    protected final G locals;
    protected final GetProperty defaults;

    /** defaults may be null: then everything is read from the locals. */
    public AbstractGetPropertyLocator(G locals, GetProperty defaults) {
        this.locals = Objects.requireNonNull(locals, "local properties");
        this.defaults = defaults;
    }

    @Override
    public String getName() {
        return locals.getName();
    }

    @Override
    public final String getProperty(String name) {
        final String value = locals.getProperty(name);
        if (value != null || defaults == null) return value;
        return defaults.getProperty(name);
    }

    @Override
    public final String getLocalProperty(String name) {
        return locals.getProperty(name);
    }

    /** The names of the locals and the defaults together (locals first). */
    @Override
    public Set<String> getPropertyNames() {
        final Set<String> names = new LinkedHashSet<>();
        CollectionsUtil.addFromIterable(locals.getPropertyNames(), names);
        if (defaults != null) CollectionsUtil.addFromIterable(defaults.getPropertyNames(), names);
        return names;
    }

    @Override
    public final G getLocals() {
        return locals;
    }

    @Override
    public final GetProperty getDefaults() {
        return defaults;
    }

    @Override
    public String toString() {
        return "{" + locals + "} with defaults {" + defaults + "}";
    }
}
