/*
 * Supplies the user who last modified the current attachment to the UserTag base class through
 * getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/** Who last modified it */
public final class Attachment_LastModifiedBy extends UserTag {
    public Attachment_LastModifiedBy() {
        super();
    }

    protected final User getUser(Scope scope) {
        try {
            return scope.getCurrentAttachment().getLastModifiedBy();
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
        // Either catch falls through to null, so a missing attachment and a missing user look the
        // same to the caller.
        return null;
    }
}
