/*
 * Supplies the current entry's author as the user for the inherited user URL tag. Returns null
 * with a warning when the scope has no entry.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.UserUrl;

public final class EntryAuthorUrl extends UserUrl
{
    @Override
    public final User getUser(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        return entry.getAuthor();
    }
}
