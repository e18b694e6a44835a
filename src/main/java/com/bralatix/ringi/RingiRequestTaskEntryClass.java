/*
 * Reports a request entry's assigned users by loading the entry's full request data and copying
 * its assignees into an immutable set, so callers receive a fixed snapshot.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TaskEntryClass;
import com.bralatix.sdk.User;

import java.util.Set;

public final class RingiRequestTaskEntryClass extends TaskEntryClass { 

    public RingiRequestTaskEntryClass(Configuration config) {
        super(config);
    }

    public final Set<User> getUsersAssigned(Entry entry) { 
        return ImmutableSet.<User>copyOf(FullRequestData.getInstanceForRequest(entry).getAssignees().getAll()); 
    }

}
