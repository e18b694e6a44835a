package com.bralatix.sdk.props;

/**
 * A read/write view of a {@link GetPutProperty} under other names, given by a {@link PropertyNameMapper}.
 */
public final class PropertyNameMappingGetPutProperty extends AbstractPropertyNameMappingGetPutProperty<GetPutProperty> {

    /**
     * Returns props unchanged when either argument is null; like
     * {@link PropertyNameMappingGetProperty#applyPropertyNameMapper(GetProperty, PropertyNameMapper)}
     * an existing mapping view is unwrapped or combined rather than wrapped again.
     */
    public static final GetPutProperty applyPropertyNameMapper(GetPutProperty props, PropertyNameMapper nameMapper) {
        if (props == null || nameMapper == null) return props;
        if (props instanceof PropertyNameMappingGetPutProperty) {
            PropertyNameMappingGetPutProperty mapped = (PropertyNameMappingGetPutProperty) props;
            if (mapped.nameMapper.isInverseOf(nameMapper)) return mapped.props;
            return new PropertyNameMappingGetPutProperty(mapped.props, mapped.nameMapper.combine(nameMapper));
        }
        return new PropertyNameMappingGetPutProperty(props, nameMapper);
    }

    public PropertyNameMappingGetPutProperty(GetPutProperty props, PropertyNameMapper nameMapper) {
        super(props, nameMapper);
    }

    @Override
    public final String toString() {
        return "GetPutProperty: " + super.toString();
    }
}
