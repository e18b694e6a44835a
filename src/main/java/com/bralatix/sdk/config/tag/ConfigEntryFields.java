package com.bralatix.sdk.config.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Iterates entry fields, either the selectable set or the context's filter fields narrowed by
 * group attributes.
 */
public class ConfigEntryFields extends ConfiguredElementsTag<EntryField> {

    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_FILTER_GROUPS_INCLUDE = "filter_groups_include";
    protected static final String ATTR_FILTER_GROUPS_EXCLUDE = "filter_groups_exclude";

    
    /**
     * @return The server-scoped entry field factory to use.
     */
    protected final static EntryFieldFactory entryFieldFactory () {
        return ServerConfiguration.getInstance().getEntryFieldFactory();
    }
    
    /**
     * @param scope
     * @return The type of field to retrieve. Defaults to 'selectable'.
     */
    protected String getEntryFieldsType (Scope scope) {
        return getAttributeValue(ATTR_TYPE, scope, "selectable");
    }
    
    public ConfigEntryFields(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected Iterable<? extends EntryField> getValues(Scope scope, Scope item) {
        // Any type value other than "filters", including the "selectable" default or a
        // misspelling, falls through to all selectable fields.
        if ("filters".equals(getEntryFieldsType(scope)))
            return getFilterEntryFields(scope);
        else
            return getAllEntryFields(scope);
    }
    
    /**
     * @param scope
     * @return The filter entry fields to use.
     */
    protected final Iterable<EntryField> getFilterEntryFields(Scope scope) {
    	Iterable<EntryField> fields = entryFieldFactory().getFilterEntryFields(scope.getContext());
    	
    	Predicate<EntryField> filter = getEntryFieldFilter(scope);
    	// A null filter means every filter field is returned unfiltered.
    	if (filter == null) return fields;
    	
        // Iterables.filter gives a lazy view, so the predicate runs again on each iteration of the
        // returned Iterable.
        return Iterables.filter(fields, filter::test);
    }
    
    /**
     * @param scope
     * @return The filter to apply to the list of of accessible fields. If null, no filtering will be applied. By default:
     *   - If the filter_groups_include attribute is specified, a predicate testing for inclusion in that list of groups is returned
     *   - Else if the filter_groups_exclude attribute is specified, a predicate testing for exclusion of the listed groups is returned
     *   - Else null
     */
    protected Predicate<EntryField> getEntryFieldFilter (Scope scope) {
        // Include takes precedence: when both attributes are set, the exclude list is ignored.
        String list = getAttributeValueTrimmedOrNull(ATTR_FILTER_GROUPS_INCLUDE, scope);
        
        if (list != null) {
            // "*" is the only way to include every group explicitly; a list that contains "*"
            // among other names matches a group literally named "*".
            if ("*".equals(list.trim()))
                // Include all groups
                return null;
            
            // Convert to list and return predicate
            Set<String> groups = new LinkedHashSet<>();
            NativeTypeConversion.stringToList(list, groups);
            return getGroupFilter(groups);
        }
        
        list = getAttributeValueTrimmedOrNull(ATTR_FILTER_GROUPS_EXCLUDE, scope);
        
        if (list != null) {
            Set<String> groups = new LinkedHashSet<>();
            NativeTypeConversion.stringToList(list, groups);
            // Fields with no filter group fail getGroupFilter, so after negation they pass the
            // exclude filter; the warning is logged either way.
            return getGroupFilter(groups).negate();
        }
        
        return null;
    }
    
    /**
     * @param scope
     * @return All selectable entry fields to use.
     */
    protected Iterable<EntryField> getAllEntryFields (Scope scope) {
        return entryFieldFactory().getSelectableEntryFields();
    }


    @Override
    protected void modifyScopeForElement(Scope scope, EntryField element) {
        element.modifyScope(scope);
    }
    
    /**
     * @param groupNames
     * @return A predicate testing whether an EntryField's filter group is one of the specified groups, by name.
     */
    protected final Predicate<EntryField> getGroupFilter (Set<String> groupNames) {
        return entryField -> {
            Configuration filterGroup = entryField.getFilterGroup();
            
            // A field without a filter group never matches an include list, and a warning is
            // logged on every evaluation of the predicate.
            if (filterGroup == null) {
                Debug.logWarning("The entry field " + entryField
                                 + " is selectable as a filter, but did not provide a filter group Configuration (usually via the filter_group= configuration property).");
                return false;
            }
            return groupNames.contains(filterGroup.getName());
        };
    }
}
