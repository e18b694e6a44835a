/*
 * Entry class for events: invited users are read from each entry's "assigned" user property, and
 * "location" names a property key.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;

import java.util.Set;

public class EventEntryClass extends EntryClass {
    public static final String ENTRY_PROPERTY_NAME_LOCATION = "location";

    public EventEntryClass(Configuration config) {
        super(config);
    }

    @Override
    public Set<User> getUsersInvited(Entry entry) {
        return EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, "assigned");
    }
}
