package com.bralatix.sdk.props;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Accepts the properties whose value of one property is among the given values.
 */
public final class GetPropertySpecificValuesFilter implements Predicate<GetProperty> {

    private final String propertyName;
    private final Set<String> values;
    private final boolean caseSensitive;

    /**
     * @param propertyName  the property to test
     * @param values        the accepted values
     * @param caseSensitive whether values must match in case
     */
    public GetPropertySpecificValuesFilter(String propertyName, Collection<String> values, boolean caseSensitive) {
        this.propertyName = propertyName;
        this.caseSensitive = caseSensitive;
        this.values = caseSensitive ? new TreeSet<>() : new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String value : values) {
            if (value != null) this.values.add(value);
        }
    }

    /** An absent value is never accepted. */
    @Override
    public boolean test(GetProperty props) {
        if (props == null) return false;
        final String value = props.getProperty(propertyName);
        return value != null && values.contains(value);
    }

    @Override
    public String toString() {
        return propertyName + " in " + values + (caseSensitive ? "" : " (case-insensitive)");
    }
}
