/*
 * Tests whether the current file's owner is valid, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Owner_Valid extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentFile().getOwner()
                    .isValid();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // A missing owner and an invalid one both end as false, the former only after a logged
        // warning.
        return false;
    }
}
