/*
 * Gives the inherited user URL logic the current entry's update author. It gives null when the
 * scope has no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public class EntryUpdateAuthorUrl extends UserUrl {
    public EntryUpdateAuthorUrl(Configuration config) {
        super(config);
    }

    @Override
    public User getUser(Scope scope) {
        return scope.getCurrentEntry() != null ? scope.getCurrentEntry().getUpdateAuthor() : null;
    }
}
