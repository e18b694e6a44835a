/*
 * An entry class that treats the users in an entry's "assigned" property as the users invited to
 * that entry, and names a location property.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;

import java.util.Set;

public class EventEntryClass extends EntryClass {
	public static final String ENTRY_PROPERTY_NAME_LOCATION = "location";
	
	@Override
	public Set<User> getUsersInvited(Entry entry) {
		return EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, "assigned");
	}
}
