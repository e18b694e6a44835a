/*
 * A read view over wrapped properties that maps each published name to the wrapped name with
 * nameMapper.getPropertyName before delegating. It maps names back with getPublishedName when
 * listing them. Defaults and locals are wrapped with the same mapper, so callers use published
 * names throughout.
 */
package com.bralatix.sdk.props;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * @param <G> the type of property being used
 *
 * @see AbstractPropertyNameMappingPropertyCollection
 */
public abstract class AbstractPropertyNameMappingGetProperty<G extends GetProperty> extends AbstractPropertyNameMappingPropertyCollection<G> implements GetProperty {

    public AbstractPropertyNameMappingGetProperty(G props, PropertyNameMapper nameMapper) {
        super(props, nameMapper);
    }




    @Override
    public final String getProperty(String name) {
        return props.getProperty(nameMapper.getPropertyName(name));
    }


    // filters out non-published property names
    @Override
    public final Set<String> getPropertyNames() {
        // Wrapped names for which getPublishedName returns null are hidden. The LinkedHashSet
        // keeps the wrapped order and merges duplicates: wrapped {a, b, c}, with a→x, b hidden and
        // c→x, gives {x}.
        final Set<String> all=props.getPropertyNames();
        final Set<String> publishedNames=new LinkedHashSet<>();
        for (String name : all) {
            final String published = nameMapper.getPublishedName(name);
            if (published != null) publishedNames.add(published);
        }
        return publishedNames;
    }

    @Override
    public final boolean hasProperty(String name) {
       return props.hasProperty(nameMapper.getPropertyName(name));
    }

    @Override
    public final <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache) {
        // Only the name is mapped; the loader and the cache flag pass through unchanged.
        return props.getProperty(nameMapper.getPropertyName(name), loader, mayUseCache);
    }

    @Override
    public final String getLocalProperty(String name) {
        return props.getLocalProperty(nameMapper.getPropertyName(name));
    }


    @Override
    public final GetProperty getDefaults() {
        // The defaults are wrapped in the same mapper, so they are also read by published name.
        return PropertyNameMappingGetProperty.applyPropertyNameMapper(props.getDefaults(), nameMapper);
    }

    @Override
    public final GetProperty getLocals() {
        return PropertyNameMappingGetProperty.applyPropertyNameMapper(props.getLocals(), nameMapper);
    }


}
