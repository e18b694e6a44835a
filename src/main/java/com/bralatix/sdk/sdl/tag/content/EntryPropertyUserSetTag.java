/*
 * User set tag that reads user ids from a property of the current entry and turns them into users.
 * The property name and an optional required custom entry type each come from the tag
 * configuration first and fall back to tag attributes. When the entry's custom type does not match
 * the required one, the result is an empty set.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

/**
 * SDL tag which contains the user (or a comma-separated list of users) from
 * the entry's custom property (named X) as specified in its configuration or as an attribute.
 */
public final class EntryPropertyUserSetTag extends EntryUserSetTag {

	/**
	 * Configuration keys; when configuration has no value, the attributes
	 * required_custom_entry_type and name are read instead.
	 */
	public static final String PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE = "required_custom_entry_type";
	public static final String PROP_NAME_ENTRY_PROPERTY_NAME = "property";
	
	/**
	 * The property is loaded as a string, defaulting to empty, and passed to the SDK factory to
	 * build users; ImmutableSet.copyOf then drops duplicate users.
	 */
	public static final Set<User> getUsersFromEntryProperty(Entry entry, String propertyName) {
		return ImmutableSet.copyOf(entry.getContext().getSdkFactory().createUsersFromIds(SimpleProperties.loadString(entry.getProperties(), propertyName, "")));
	}
	
	public EntryPropertyUserSetTag(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected UserSet getUsersForEntry(Scope scope, Entry entry) {
		return matchesRequiredCustomEntryType(scope, entry) ? getUserSet(scope, entry) : AbstractUserSet.empty();
	}

	private final UserSet getUserSet(Scope scope, Entry entry) {
		return CollectionUserSet.getUserSet(getUsersFromEntryProperty(entry, getEntryPropertyName(scope)));
	}
	
	/**
	 * A null required type means no restriction, so every entry matches. Otherwise String.equals
	 * makes the match exact and case-sensitive, so "task" does not match "Task".
	 */
	public static final boolean matchesRequiredCustomEntryType(Entry entry, String requiredType) {
		if (requiredType == null) {
			return true;
		}
		return requiredType.equals(entry.getCustomEntryType());
	}
	
	private final boolean matchesRequiredCustomEntryType(Scope scope, Entry entry) {
		return matchesRequiredCustomEntryType(entry, getRequiredType(scope));
	}
	
	/**
	 * Configuration wins: the attribute is read only when the configuration value is null.
	 */
	private String getRequiredType(Scope scope) {
		String retval = getRequiredCustomTypeFromConfig();
		if (retval == null) {
			retval = getRequiredCustomTypeFromAttribute(scope);
		}
		return retval;
	}
	
	/**
	 * Same precedence as getRequiredType; if both sources give null, that null is passed on to the
	 * property load.
	 */
	private String getEntryPropertyName(Scope scope) {
		String retval = getEntryPropertyNameFromConfig();
		if (retval == null) {
			retval = getEntryPropertyNameFromAttribute(scope);
		}
		return retval; 
	}
	
	
	private final String getEntryPropertyNameFromConfig() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_PROPERTY_NAME);
	}
	
	private final String getEntryPropertyNameFromAttribute(Scope scope) {
		return getAttributeValue("name", scope);
	}
	
	private final String getRequiredCustomTypeFromConfig() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_REQUIRED_CUSTOM_ENTRY_TYPE);
	}
	
	private final String getRequiredCustomTypeFromAttribute(Scope scope) {
		return getAttributeValue("required_custom_entry_type", scope);
	}
	
}
