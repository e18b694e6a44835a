/*
 * Supplies the users mentioned in the current entry as the user set that the inherited user-set
 * tag logic works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public final class Entry_mentioned extends AbstractUserSetTag {
    public Entry_mentioned(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final UserSet getUserSet(Scope scope) {
        // Runs inside the shared object error-handling wrapper, with null supplied as the default
        // user set.
        return getObjectWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();

            return currentEntry.getMentionedUsers();
        }, null);
    }
}
