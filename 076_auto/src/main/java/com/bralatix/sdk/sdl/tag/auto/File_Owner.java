/*
 * Supplies UserTag, through getUser, with the owner of the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class File_Owner extends UserTag {
    protected final User getUser(Scope scope) {
        try {
            return scope.getCurrentFile().getOwner();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Both catch paths fall through here, so a failed lookup returns null just as a null from
        // getOwner would.
        return null;
    }
}
