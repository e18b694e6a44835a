/*
 * Boolean scope tag that is true when the current entry has an update author. In that case it
 * makes that author the scope's current user.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * If current entry is an update, replace current user with
 * update author
 *
 */
public class EntryUpdateAuthor extends BooleanScopeTag {

    public EntryUpdateAuthor(Configuration config) {
        super(config);
    }

    public boolean isTrue(Scope role) {
        Entry entry = role.getCurrentEntry();
        User updateAuthor = (entry != null) ? entry.getUpdateAuthor() : null;

        // With no current entry or no update author, the current user is left unchanged and false
        // is returned.
        if( updateAuthor != null ) {
            role.setCurrentUser( updateAuthor );
            return true;
        } else {
            return false;
        }
    }
}
