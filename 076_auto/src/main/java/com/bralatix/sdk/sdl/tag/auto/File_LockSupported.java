/*
 * Reports whether the current file supports locking, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_LockSupported extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentFile().isLockSupported();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // When the scope has no current file, the exception is logged and the condition is false.
        return false;
    }
}
