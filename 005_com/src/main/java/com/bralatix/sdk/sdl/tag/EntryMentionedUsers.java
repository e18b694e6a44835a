/*
 * User loop tag over the users mentioned in the current entry; it returns the shared empty user
 * set when there is no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

public final class EntryMentionedUsers extends UsersTag {

    public EntryMentionedUsers(Configuration config) {
        super(config);
    }

    protected final UserSet getUserSet(Scope scope) {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
            return AbstractUserSet.EMPTY;
        
        return currentEntry.getMentionedUsers();
    }

}
