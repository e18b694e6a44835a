package com.bralatix.sdk.props;

import java.util.Objects;

/**
 * <p>
 * An implementation of {@link PropertyCollection} that maps
 * the property names from the wrapped property collection's properties
 * to "published" property names.
 * </p>
 *
 * <p>
 * This class extends {@link StaticForwardingPropertyCollection} and allows
 * the values to be retrieved or stored using an alternative name. Note that
 * it is possible for property names to be hidden by the {@link PropertyNameMapper}.
 * Hidden property names are not included in results for {@link #getPropertyNames()}
 * (if this method is implemented).
 * </p>
 *
 * @param <P> the type of property being used
 *
 * @see StaticForwardingPropertyCollection
 * @see PropertyNameMapper
 */
public abstract class AbstractPropertyNameMappingPropertyCollection<P extends PropertyCollection> extends StaticForwardingPropertyCollection<P> {

    /** maps between published names and the wrapped property's names */
    protected final PropertyNameMapper nameMapper;

    /**
     *
     * @param props the property we'll be remapping
     * @param nameMapper the property name remapper which we use to map between property names
     */
    public AbstractPropertyNameMappingPropertyCollection(P props, PropertyNameMapper nameMapper) {
        super(props);
        Objects.requireNonNull(nameMapper,"name mapper");
        this.nameMapper = nameMapper;
    }

    @Override
    public String toString() {
        return "name-mapper ["+nameMapper+"] {"+props+"}";
    }


    @Override
    public final String fullyQualify(String name) {
        return props.fullyQualify(nameMapper.getPropertyName(name));
    }



}
