/*
 * Returns the current file's isRoot() result as the tag's truth value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Root extends BooleanTag {
    public final boolean isTrue (Scope s) {
        try {
            return s.getCurrentFile().isRoot();
        }
        catch (NullPointerException e) {
            // A null current file lands here and is logged; isTrue then falls through to false.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
