package com.bralatix.sdk.props;

import java.util.function.BiFunction;

/**
 * Read property values from a different source using a property name/value mapper.
 * The {@link #getPropertyNames()} is passed directly to the underlying property,
 * and reading property values is the result of calling the read name value mapper
 * with the property name and the property from the wrapped property.
 *
 */
public abstract class AbstractPropertyValueMappingGetProperty<G extends GetProperty> extends AbstractPropertyValueMappingPropertyCollection<GetProperty> implements GetProperty {

    /**
     * Read-only, so the write mapper is fixed to identity.
     */
    public AbstractPropertyValueMappingGetProperty(G props, BiFunction<String, String, String> readValueMapper) {
        super(props, readValueMapper, BI_VALUE_IDENTITY);
    }


    @Override
    public final String getProperty(String name) {
        return readNameValueMapper.apply(name, props.getProperty(name));
    }

    @Override
    public final String[] getPropertyNames() {
        return props.getPropertyNames();
    }


    @Override
    public final String getLocalProperty(String name) {
        return readNameValueMapper.apply(name, props.getLocalProperty(name));
    }


    @Override
    public final GetProperty getDefaults() {
        // Defaults and locals get the same read mapper, so values look alike from every view.
        return PropertyValueMappingGetProperty.applyPropertyValueTransformer(props.getDefaults(), readNameValueMapper);
    }

    @Override
    public final GetProperty getLocals() {
        return PropertyValueMappingGetProperty.applyPropertyValueTransformer(props.getLocals(), readNameValueMapper);
    }





}
