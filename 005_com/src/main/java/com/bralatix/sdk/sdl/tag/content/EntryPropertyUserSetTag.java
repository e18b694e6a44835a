package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

/**
 * Converts the user ids stored as an entry property into a set of
 * {@link User}s.
 */
public final class EntryPropertyUserSetTag extends EntryUserSetTag
{
    /**
     * Optional property that specifies a custom entry type the entry
     * should be limited to.  If the property is specified and the
     * entry is not of the given custom entry type then an empty
     * UserSet will be returned.
     */
    public static final String PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE = "required_custom_entry_type";
    
    /**
     * Property that contains the name of the entry property holding
     * the user ids.
     */
    public static final String PROP_NAME_ENTRY_PROPERTY_NAME = "property";

    /**
     * Will return true if the requiredType parameter is null or the
     * entry is of the required entry type
     * 
     * @param entry the entry
     * @param requiredCustomEntryType an entry type that is permitted
     * @return true if the entry is of the required type (or if
     *         requiredCustomEntryType is null)
     */
    public static final boolean matchesRequiredCustomEntryType(
            final Entry entry, final String requiredCustomEntryType)
    {
        // A null required type matches any entry. Otherwise the entry's custom type must be
        // exactly equal.
        if (requiredCustomEntryType == null)
        {
            return true;
        }
        else
        {
            return requiredCustomEntryType.equals(entry.getCustomEntryType());
        }
    }
    
    /**
     * Returns a set of user for an entry based on the specified entry
     * property
     * 
     * @param entry the entry
     * @param propertyName the property that contains the user list
     * @return set of users
     */
    public static final Set<User> getUsersFromEntryProperty(final Entry entry,
            final String propertyName)
    {
        // A missing property loads as "" before conversion. The resulting users are copied into an
        // immutable set.
        return ImmutableSet
                .copyOf(entry
                        .getContext()
                        .getSdkFactory()
                        .createUsersFromIds(
                                SimpleProperties.loadString(
                                        entry.getProperties(),propertyName,"")));
    }
    
    /**
     * Returns a user set for the specified entry
     * 
     * @param scope the scope
     * @param entry the entry
     * @return the set of users
     */
    @Override
    protected UserSet getUsersForEntry(final Scope scope, final Entry entry)
    {
        // if has the right entry type
        if (matchesRequiredCustomEntryType(scope, entry))
        {
            return getUserSet(scope, entry);
        }
        else
        {
            return AbstractUserSet.empty();
        }
    }
    
    private final UserSet getUserSet(final Scope scope, final Entry entry)
    {
        return CollectionUserSet.getUserSet(getUsersFromEntryProperty(entry,getEntryPropertyName(scope)));
    }

    private final boolean matchesRequiredCustomEntryType(final Scope scope,
            final Entry entry)
    {
        return matchesRequiredCustomEntryType(entry, getRequiredType(scope));
    }
    
    /**
     * Determine the required type, first looking for configuration
     * and then for the scoped attribute name
     * 
     * @param scope the scope
     * @return the required type name or null if no required type
     */
    private String getRequiredType(final Scope scope)
    {
        final String required = getRequiredCustomTypeFromConfig();
        if (required != null)
        {
            return required;
        }
        return getRequiredCustomTypeFromAttribute(scope);
    }

    /**
     * Determine the entry property name, first looking for
     * configuration and then for the scoped attribute name
     * 
     * @param scope the scope
     * @return the entry property name
     */
    private String getEntryPropertyName(final Scope scope)
    {
        final String property = getEntryPropertyNameFromConfig();
        if (property != null)
        {
            return property;
        }
        return getEntryPropertyNameFromAttribute(scope);
    }
    
    /*
     * Convenience methods to lookup in configuration or scoped
     * variable attributes
     */

    /**
     * Returns the entry property name from the configuration 
     * 
     * @return the property name from the configuration or null if not
     *         available
     */
    private final String getEntryPropertyNameFromConfig()
    {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_ENTRY_PROPERTY_NAME);
    }
    
    /**
     * Returns the entry property name from the "name" attribute
     * 
     * @param scope the scope
     * @return the property name from the scope or null if not
     *         available
     */
    private final String getEntryPropertyNameFromAttribute(final Scope scope)
    {
        return getAttributeValue("name",scope);
    }
    
    /**
     * Returns the required custom entry type name from the
     * configuration
     * 
     * @return the required entry type name or null
     */
    private final String getRequiredCustomTypeFromConfig()
    {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE);
    }
    
    /**
     * Returns the required custom entry type name from the scope
     * 
     * @param scope the scope
     * @return the required entry type name or null
     */
    private final String getRequiredCustomTypeFromAttribute(final Scope scope)
    {
        return getAttributeValue(PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE,scope);
    }
}
