/*
 * Gives the user URL tag the current entry's update author; with no entry in scope it logs a
 * warning and returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.UserUrl;

public class EntryUpdateAuthorUrl extends UserUrl {

    @Override
    public final User getUser(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        return entry.getUpdateAuthor();
    }

}
