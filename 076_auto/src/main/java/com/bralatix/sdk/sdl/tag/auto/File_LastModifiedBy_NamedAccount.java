/*
 * Tests whether the user who last modified the current file is a named account, for use as a
 * BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_LastModifiedBy_NamedAccount extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentFile().getLastModifiedBy()
                    .isNamedAccount();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so the condition reads false when the file or
        // modifier is missing.
        return false;
    }
}
