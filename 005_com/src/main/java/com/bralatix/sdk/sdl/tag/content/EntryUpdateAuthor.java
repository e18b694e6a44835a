/*
 * Supplies the current entry's update author to the shared user tag, or logs a warning and returns
 * null when no entry is in scope.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class EntryUpdateAuthor extends AbstractUserTag {

    @Override
    protected final User getUser(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        return entry.getUpdateAuthor();
    }

}
