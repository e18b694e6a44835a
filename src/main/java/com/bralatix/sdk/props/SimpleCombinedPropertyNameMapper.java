package com.bralatix.sdk.props;

/**
 * Two {@link PropertyNameMapper}s applied one after the other: published names go through the
 * outer mapper and then the inner one to reach property names; property names go the other way.
 * A name either mapper hides (null) stays hidden.
 */
public final class SimpleCombinedPropertyNameMapper implements PropertyNameMapper {

    private final PropertyNameMapper inner;
    private final PropertyNameMapper outer;

    /**
     * @param inner the mapper next to the properties
     * @param outer the mapper applied on top of it
     */
    public SimpleCombinedPropertyNameMapper(PropertyNameMapper inner, PropertyNameMapper outer) {
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public String getPropertyName(String name) {
        String outerName = outer.getPropertyName(name);
        return outerName == null ? null : inner.getPropertyName(outerName);
    }

    @Override
    public String getPublishedName(String name) {
        String innerName = inner.getPublishedName(name);
        return innerName == null ? null : outer.getPublishedName(innerName);
    }

    @Override
    public boolean isInverseOf(PropertyNameMapper mapper) {
        if (!(mapper instanceof SimpleCombinedPropertyNameMapper)) return false;
        SimpleCombinedPropertyNameMapper other = (SimpleCombinedPropertyNameMapper) mapper;
        return inner.isInverseOf(other.outer) && outer.isInverseOf(other.inner);
    }

    @Override
    public String toString() {
        return outer + " then " + inner;
    }
}
