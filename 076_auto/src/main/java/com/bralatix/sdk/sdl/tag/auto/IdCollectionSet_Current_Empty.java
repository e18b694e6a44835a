/*
 * Returns isEmpty() on the current value of the scope's current collection set as the tag's truth
 * value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class IdCollectionSet_Current_Empty extends BooleanTag {
    public final boolean isTrue (Scope s) {
        try {
            return s.getCurrentCollectionSet().getCurrent().isEmpty();
        }
        catch (NullPointerException e) {
            // A null collection set or current value is logged here, and the result falls back to
            // false.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
