/*
 * User tag whose getUser returns what an inherited helper yields for null and a lambda fetching
 * the current file's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class File_Owner extends AbstractUserTag {

    /**
     * Constructor
     */
    public File_Owner(Configuration configuration) {
        super(configuration);
    }

    /**
     * Gets the user, or null if none is available.
     */
    protected final User getUser(Scope scope) {
        // Null here lines up with the documented "none available" result of getUser.
        return getObjectWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getOwner(),
            null
        );
    }
}
