/*
 * Supplies UserTag, through getUser, with the user who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class File_LastModifiedBy extends UserTag {
    protected final User getUser(Scope scope) {
        try {
            return scope.getCurrentFile().getLastModifiedBy();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Both catch paths fall through to here. A failed lookup therefore yields null, the same
        // as a lookup that itself returns null.
        return null;
    }
}
