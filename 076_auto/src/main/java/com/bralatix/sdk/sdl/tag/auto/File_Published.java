/*
 * Tests whether the scope's current file is published, for use as a boolean tag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Published extends BooleanTag {
    public final boolean isTrue (Scope s) {
        try {
            return s.getCurrentFile().isPublished();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a logged exception, so errors evaluate as false.
        return false;
    }
}
