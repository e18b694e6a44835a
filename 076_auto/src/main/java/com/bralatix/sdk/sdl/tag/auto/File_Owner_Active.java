/*
 * Tests whether the current file's owner is active, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Owner_Active extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentFile().getOwner()
                    .isActive();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // After a logged failure, such as no current file or no owner, the condition is false.
        return false;
    }
}
