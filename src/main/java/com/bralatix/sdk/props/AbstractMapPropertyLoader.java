package com.bralatix.sdk.props;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract {@link PropertyLoader} that loads properties from a <code>Map&lt;String,String&gt;</code>
 * into a typed object instance. Subclasses are expected to implement the {@link #load(GetProperty)} method
 * that instantiate objects of the specified property type. By default, the value loaded by this property loader
 * is of type <code>&lt;T&gt;</code> (the same as the property type parameter of the abstract property loader).
 *
 * @param <T> {@inheritDoc}
 *
 * @see AbstractPropertyLoader
 */
public abstract class AbstractMapPropertyLoader<T> extends AbstractPropertyLoader<T> {

    public AbstractMapPropertyLoader(Class<T> type) {
        super(type);
    }


    /**
     * The raw value is a serialized map, which is parsed into a fresh map and exposed as a
     * read-only view for load. The property name is passed along with the map to that view.
     */
    @Override
    public final T apply(String name, String rawValue) {
        // A new map for each call, so loads never share parsed state.
        final Map<String,String> props= new HashMap<>();
        NativeTypeConversion.string2map(rawValue, props);
        return load(SimpleProperties.asGetProperty(props,name));
    }


    /**
     * Create an object of the property load instances of this class produce.
     *
     * @param props a read-only GetPropertyInterface from which instance data can be loaded.
     * @return a newly instantiated object
     */
    protected abstract T load(GetProperty props);


}
