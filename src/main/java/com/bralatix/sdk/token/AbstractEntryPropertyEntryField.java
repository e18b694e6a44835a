package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryDiffsProperty;
import com.bralatix.sdk.util.Difference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * These fields look up their value from the properties of the entry.
 * The property to use is by name; how its raw value is converted is implementation specific.
 */
public abstract class AbstractEntryPropertyEntryField<T> extends EntryField {

    /**
     * Configuration property holding the name of the entry property to examine.
     */
    protected static final String PROP_NAME_ENTRY_PROPERTY_NAME = "property_name";
    /**
     * Name of the scope variable that the entry property name will be made available under.
     */
    protected static final String VAR_ENTRY_PROPERTY_NAME = "propName";
    /**
     * Name of the scope variable that the entry property value will be made available under
     * (the raw string value, not necessarily the value returned by the field).
     */
    protected static final String VAR_ENTRY_PROPERTY_VALUE = "propValue";

    public AbstractEntryPropertyEntryField(Configuration config) {
        super(config);
    }

    /**
     * The property name and the raw value of the property are made available to {@link Scope} context objects.
     */
    @Override
    public final ValueSet<T> getValues(Entry entry) {
        // Entries of another type yield no values at all, and the scope variables for the property
        // are not set either.
        if(!matchesRequiredType(entry))
            return emptyValues();
        final String propName = getEntryPropertyName();
        final String propValue = getEntryPropertyValue(entry);
        // A blank raw value still gets a value set that publishes the property name and raw value,
        // so templates can tell an empty property from a non-matching entry.
        if(StringUtils.isBlank(propValue))
            return new EmptyValueSet<>() {
                @Override
                    public final void modifyScope(Scope scope) {
                    scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                    scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
                }
            };
        // Multi-valued fields split the raw text on commas; each piece goes through
        // getSingleObject and then createValue, so one raw string can yield several values.
        if(supportsMultipleValues()) {
            return new SimplestObjectValueSet<>(getMultipleObjects(propValue), this::createValue) {
                @Override
                    public final void modifyScope(Scope scope) {
                    scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                    scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
                }
            };
        }
        // The singleton path calls the superclass scope hook first and then adds the property
        // variables, so these two variables win over anything the superclass set under the same
        // names.
        return new SingletonValueSet<>(createValue(getSingleObject(propValue))) {
            @Override
            public final void modifyScope(Scope scope) {
                super.modifyScope(scope);
                scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
            }
        };
    }

    private final Iterable<T> getMultipleObjects(String propValue) {
        List<T> list = new ArrayList<>();
        // The blank check repeats the one in getValues so this helper still returns an empty list
        // if it is called on its own.
        if(StringUtils.isNotBlank(propValue))
            NativeTypeConversion.stringToList(propValue, list, false, this::getSingleObject, ",");
        return list;
    }

    /**
     * Converts a single raw string value into the implementation-specific value object.
     *
     * @param propValue string value
     * @return converted value
     */
    protected abstract T getSingleObject(String propValue);

    /**
     * Wraps the implementation-specific object in a field value.
     *
     * @param object entry property value object
     * @return value wrapper
     */
    protected abstract EntryField.Value<T> createValue(T object);

    /**
     * Name of the entry property, read from the <code>property_name</code> configuration property;
     * defaults to the field name.
     */
    public final String getEntryPropertyName() {
        // When property_name is not configured, the field name is used as the entry property name.
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_PROPERTY_NAME, getName());
    }

    public final String getEntryPropertyValue(Entry entry) {
        // A non-matching entry gives null here, which getValues treats the same as a blank value.
        if(!matchesRequiredType(entry))
            return null;
        return SimpleProperties.loadString(entry.getProperties(), getEntryPropertyName());
    }

    /**
     * The default form field name is <code>property:&lt;property_name&gt;</code>.
     */
    @Override
    protected final String getDefaultFormFieldConfigurationName() {
        // For example, a property named "status" gives the form field name in the "property"
        // namespace for "status".
        return SimplePropertyNameMapper.ns("property", getEntryPropertyName());
    }

    /**
     * Just create diffs of the property values directly.
     */
    @Override
    protected final Difference getSupportedDifference(final Entry current,
                                                      final Entry previous,
                                                      final Function<UTCDisplayDate, String> dateFormatter,
                                                      final GetProperty props) {
        return EntryDiffsProperty.getEntryPropertyDifference(current,
                                                             previous,
                                                             getEntryPropertyName(),
                                                             differenceAsList());
    }

    @Override
    protected ValueDifferences<T> getSupportedDifferences(Entry current, Entry previous) {
        // Both entries go through getValues, so a non-matching or blank entry counts as having no
        // values when the two sides are compared.
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }
}
