/*
 * Tests whether the user who last modified the current attachment is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_LastModifiedBy_Active extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentAttachment().getLastModifiedBy().isActive();
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
        // A missing attachment or user reaches here and reads as false, like an inactive user.
        return false;
    }
}
