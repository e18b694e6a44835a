/*
 * Reports whether the current file's project is read-only, for use as a boolean tag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Project_ReadOnly extends BooleanTag {
    public final boolean isTrue (Scope s) {
        try {
            return s.getCurrentFile().getProject().isReadOnly();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a failed lookup counts as false.
        return false;
    }
}
