package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryDiffsProperty;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * EntryField which pulls underlying simple type values from Entry Properties.
 * 
 * The entry property name is obtained from the configuration with a fallback to the EntryField's name.
 */
public abstract class AbstractEntryPropertyEntryField<T>
    extends EntryField {

    /**
     * Configuration key whose value names the entry property to read; when it is absent, the
     * field's own name is used.
     */
    protected static final String PROP_NAME_ENTRY_PROPERTY_NAME = "property_name";
    
    /**
     * The scope variable for the normal (raw/unformatted/get) property value.
     */
    protected static final String VAR_ENTRY_PROPERTY_VALUE = "propValue";
    
    /**
     * The scope variable for the property name the entry field is targeting.
     */
    protected static final String VAR_ENTRY_PROPERTY_NAME = "propName";
    
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }
    
    /**
     * Ordering rule: the type check comes first, then a blank value yields an empty set, then the
     * CSV path for multi-valued fields, otherwise a single value. A blank value still exposes
     * propName and propValue to the scope.
     */
    @Override
    public final ValueSet<T> getValues(Entry entry) {
        if (!matchesRequiredType(entry))
            return emptyValues();
        
        String propName = getEntryPropertyName();
        String propValue = getEntryPropertyValue(entry);
        
        // If we a have a literal blank value (null or all whitespace), then return nothing!
        if (StringUtils.isBlank(propValue)) {
            // The set is empty but still carries its scope variables, so templates can see which
            // property was read and that it was blank.
            return new EmptyValueSet<T>() {
                @Override public final void modifyScope(Scope scope) {
                    scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                    scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
                }
            };
        }
        
        // We're parsing a value for sure now, so we'd better know what we're doing with it....
        
        // we support multiple values, so treat the underlying value as a CSV.
        if (supportsMultipleValues()) {
            // Each comma-separated piece goes through getSingleObject and then createValue. For
            // "a,b", the values come from getSingleObject("a") and getSingleObject("b").
            return new SimplestObjectValueSet<T>(getMultipleObjects(propValue), this::createValue) {
                @Override public final void modifyScope(Scope scope) {
                    scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                    scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
                }
            };
        }
        
        // we don't support multiple values, so treat the underlying value as a singleton, including any commas we may find!
        return new SingletonValueSet<T>(createValue(getSingleObject(propValue))) {
            // The super call comes first so the singleton's own scope changes stay in place. The
            // property variables are then set on top of them.
            @Override public final void modifyScope(Scope scope) {
                super.modifyScope(scope);
                scope.setVariable(VAR_ENTRY_PROPERTY_NAME, propName);
                scope.setVariable(VAR_ENTRY_PROPERTY_VALUE, propValue);
            }
        };
    }
    
    /**
     * A blank input gives an empty list. Splitting is on "," only.
     */
    private final Iterable<T> getMultipleObjects(String propValue) {
        List<T> list = new ArrayList<>();
        if (StringUtils.isNotBlank(propValue))
            NativeTypeConversion.stringToList(propValue, list, false, this::getSingleObject, ",");
        return list;
    }
    
    /**
     * Gets a single object.
     * This starts with a raw string retrieved from entry properties, but we do a conversion to T.
     * 
     * @param rawValue the non-null raw value retrieved from the entry properties.
     * @return a single object.
     */
    protected abstract T getSingleObject(String rawValue);
    
    /**
     * Wraps a converted object as a Value for the set built in getValues.
     */
    protected abstract Value<T> createValue(T obj);
    
    public final String getEntryPropertyName() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_PROPERTY_NAME, getName());
    }
    
    /**
     * Returns null when the entry is not of the required type, and getValues depends on that to
     * skip parsing.
     */
    public final String getEntryPropertyValue(Entry entry) {
        if (!matchesRequiredType(entry))
            return null;
        return SimpleProperties.loadString(entry.getProperties(), getEntryPropertyName());
    }
    
    @Override
    protected final String getDefaultFormFieldConfigurationName() {
        // The form-field configuration name is namespaced under "property" and keyed by the
        // resolved property name, so changing property_name changes it too.
        return SimplePropertyNameMapper.ns("property", getEntryPropertyName());
    }
    
    @Override
    protected final Difference getSupportedDifference(
        Entry current,
        Entry previous,
        Function<UTCDisplayDate, String> dateFormatter,
        GetProperty props) {
        
        return EntryDiffsProperty.getEntryPropertyDifference(
            current,
            previous,
            getEntryPropertyName(),
            differenceAsList());
    }
    
    /**
     * Both entries go through getValues, so type mismatches and blank values compare as empty
     * sets.
     */
    @Override
    protected ValueDifferences<T> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }
}
