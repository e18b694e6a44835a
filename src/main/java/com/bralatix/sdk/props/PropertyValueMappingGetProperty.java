package com.bralatix.sdk.props;

import java.util.function.BiFunction;

/**
 * A read-only view of a {@link GetProperty} whose values pass through a mapper.
 */
public final class PropertyValueMappingGetProperty extends AbstractPropertyValueMappingGetProperty<GetProperty> {

    /** Returns props unchanged when either argument is null. */
    public static final GetProperty applyPropertyValueTransformer(GetProperty props, BiFunction<String, String, String> readNameValueMapper) {
        if (props == null || readNameValueMapper == null) return props;
        return new PropertyValueMappingGetProperty(props, readNameValueMapper);
    }

    public PropertyValueMappingGetProperty(GetProperty props, BiFunction<String, String, String> readNameValueMapper) {
        super(props, readNameValueMapper);
    }

    @Override
    public String toString() {
        return "GetProperty: " + super.toString();
    }
}
