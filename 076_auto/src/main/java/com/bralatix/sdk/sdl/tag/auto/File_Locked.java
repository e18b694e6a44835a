/*
 * Reports whether the current file is locked, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Locked extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentFile().isLocked();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // With no current file, the NullPointerException is logged and the result is false, the
        // same as for an unlocked file.
        return false;
    }
}
