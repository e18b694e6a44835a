package com.bralatix.sdk.props;

/**
 * interface to provide a mapping scheme of property names.
 */
public interface PropertyNameMapper {
    /**
     * return the property name that corresponds to the passed in published name
     */
    public String getPropertyName(String name);
    /**
     * return the published name that corresponds to the passed in property name
     */
    public String getPublishedName(String name);
    
    /**
     * Lets applyPropertyNameMapper detect that a new mapper undoes an existing one, so the wrapper
     * can be dropped instead of stacked.
     */
    public boolean isInverseOf(PropertyNameMapper mapper);
    
    default PropertyNameMapper combine(PropertyNameMapper otherMapper) {
        // A null mapper adds no mapping, so this mapper is returned unchanged.
        if (otherMapper == null) return this;
        return new SimpleCombinedPropertyNameMapper(this, otherMapper);
    }
}
