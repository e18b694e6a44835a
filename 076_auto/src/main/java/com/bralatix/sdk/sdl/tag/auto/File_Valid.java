/*
 * Returns the current file's isValid() result as the tag's truth value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Valid extends BooleanTag {
    public final boolean isTrue (Scope s) {
        try {
            return s.getCurrentFile().isValid();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so an error evaluates as false.
        return false;
    }
}
