package com.bralatix.sdk.props;

/**
 * A read-only view of a {@link GetProperty} under other names, given by a {@link PropertyNameMapper}.
 */
public final class PropertyNameMappingGetProperty extends AbstractPropertyNameMappingGetProperty<GetProperty> {

    /**
     * Returns props unchanged when either argument is null. An existing mapping view is not wrapped
     * again: a mapper that undoes its mapping gives back the wrapped properties, any other is
     * combined with it.
     */
    public static final GetProperty applyPropertyNameMapper(GetProperty props, PropertyNameMapper nameMapper) {
        if (props == null || nameMapper == null) return props;
        if (props instanceof PropertyNameMappingGetProperty) {
            PropertyNameMappingGetProperty mapped = (PropertyNameMappingGetProperty) props;
            if (mapped.nameMapper.isInverseOf(nameMapper)) return mapped.props;
            return new PropertyNameMappingGetProperty(mapped.props, mapped.nameMapper.combine(nameMapper));
        }
        return new PropertyNameMappingGetProperty(props, nameMapper);
    }

    public PropertyNameMappingGetProperty(GetProperty props, PropertyNameMapper nameMapper) {
        super(props, nameMapper);
    }

    @Override
    public final String toString() {
        return "GetProperty: " + super.toString();
    }
}
