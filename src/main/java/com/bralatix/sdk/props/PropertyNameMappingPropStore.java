/*
 * Wraps a PropStore so names pass through a PropertyNameMapper, handing store and mapper to the
 * superclass. The static factories build namespace or prefix views, and each of them funnels
 * through applyPropertyNameMapper. Commits go straight to the wrapped store.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

public final class PropertyNameMappingPropStore
  extends AbstractPropertyNameMappingGetPutProperty<PropStore>
  implements PropStore
{
    public static final PropStore wrapInNamespace(PropStore props, String space) {
        return applyPropertyNameMapper(props, SimplePropertyNameMapper.getNamespaceInstanceWithDefaultSeparator(space));
    }
    public static final PropStore wrapInNamespace(PropStore props, String space, char delim) {
        return applyPropertyNameMapper(props, SimplePropertyNameMapper.getNamespaceInstanceWithSeparator(space, delim));
    }
    public static final PropStore wrapInPrefix(PropStore props, String space) {
        return applyPropertyNameMapper(props, SimplePropertyNameMapper.getPrefixInstanceWithDefaultSeparator(space));
    }
    public static final PropStore wrapInPrefix(PropStore props, String space, char delim) {
        return applyPropertyNameMapper(props, SimplePropertyNameMapper.getPrefixInstanceWithSeparator(space, delim));
    }

    public static final PropStore applyPropertyNameMapper(PropStore props, PropertyNameMapper nameMapper) {
        // A null store or null mapper returns the store unchanged, so a null store stays null.
        if (props == null || nameMapper == null) return props;

        if (props instanceof PropertyNameMappingPropStore) {
            var nameMappedProps = (PropertyNameMappingPropStore) props;
            // When the current mapper is the inverse of the new one, the two cancel and the bare
            // underlying store is returned.
            if (nameMappedProps.nameMapper.isInverseOf(nameMapper)) return nameMappedProps.props;

            // Otherwise the two mappers are combined over the inner store, keeping one wrapper
            // layer instead of nesting wrappers.
            return new PropertyNameMappingPropStore(nameMappedProps.props, nameMappedProps.nameMapper.combine(nameMapper));
        } else {
            return new PropertyNameMappingPropStore(props, nameMapper);
        }
    }

    public PropertyNameMappingPropStore(PropStore props, PropertyNameMapper nameMapper) {
        super(props, nameMapper);
    }
    
    @Override
    public final String toString() {
        return "PropStore: " + super.toString();
    }
    /**
     * Commits skip name mapping and return whatever the wrapped store returns.
     */
    @Override
    public final int commitChanges(AdminRecord rec) {
        return props.commitChanges(rec);
    }
}
