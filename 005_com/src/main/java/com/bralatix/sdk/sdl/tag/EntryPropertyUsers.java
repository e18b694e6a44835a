/*
 * User loop tag over users whose ids are stored in a property of the current entry. The entry must
 * exist and, when a required custom entry type is set, must have that type; otherwise the result
 * is the empty set. The property name and the required type are each read from the tag
 * configuration first and from tag attributes second.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

public final class EntryPropertyUsers extends UsersTag {

    /**
     * Used both as the config key and as the attribute name for the custom entry type an entry
     * must have to produce users.
     */
    public static final String PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE = "required_custom_entry_type";
    /**
     * Config key for the entry property that holds the user ids; the attribute fallback is named
     * name instead.
     */
    public static final String PROP_NAME_ENTRY_PROPERTY_NAME = "property";

    public EntryPropertyUsers(Configuration config) {
        super(config);
    }

    public static final boolean matchesRequiredCustomEntryType(Entry entry, String requiredType) {
        // When no type is required, any entry qualifies, including one with no custom type.
        if (requiredType == null)
            return true;
        
        // The comparison is exact and case-sensitive, so an entry with a null custom type fails
        // whenever a type is required.
        return requiredType.equals(entry.getCustomEntryType()); 
    }
    
    public static final User[] getUsersFromEntryProperty(Context context, Entry entry, String propertyName) {
        // A missing property loads as the empty string, which is then passed to
        // createUsersFromIds.
        return context.getSdkFactory().createUsersFromIds(
                SimpleProperties.loadString(entry.getProperties(), propertyName, ""));
    }
    
    protected final UserSet getUserSet(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // A missing entry or a type mismatch both fall through to the shared empty set.
        if (entryIsValid(scope, entry))
            return getUserSet(scope, entry);
        
        return AbstractUserSet.EMPTY;
    }

    private final boolean entryIsValid(Scope scope, Entry entry) {
        if (entry == null)
            return false;
        
        return matchesRequiredCustomEntryType(scope, entry);
    }

    private final UserSet getUserSet(Scope scope, Entry entry) {
        return new CollectionUserSet(Arrays.asList(
                getUsersFromEntryProperty(scope.getContext(), entry, getEntryPropertyName(scope))));
    }

    private final boolean matchesRequiredCustomEntryType(Scope scope, Entry entry) {
        return matchesRequiredCustomEntryType(entry, getRequiredType(scope));
    }
    
    protected String getRequiredType(Scope scope) {
        String fromConfig = getRequiredCustomTypeFromConfig();
        // A configured value overrides the attribute, so the attribute is read only when the
        // configuration has none.
        if (fromConfig != null)
            return fromConfig;
        return getRequiredCustomTypeFromAttribute(scope);
    }

    protected String getEntryPropertyName(Scope scope) {
        String fromConfig = getEntryPropertyNameFromConfig();
        // As with the required type, configuration takes precedence; if both are absent the
        // property name is null.
        if (fromConfig != null)
            return fromConfig;
        return getEntryPropertyNameFromAttribute(scope);
    }

    protected final String getEntryPropertyNameFromConfig() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_PROPERTY_NAME, null);
    }

    protected final String getEntryPropertyNameFromAttribute(Scope scope) {
        return getAttributeValue("name", scope, null);
    }

    protected final String getRequiredCustomTypeFromConfig() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE, null);
    }
    
    protected final String getRequiredCustomTypeFromAttribute(Scope scope) {
        return getAttributeValue(PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE, scope, null);
    }

}
