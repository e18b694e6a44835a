/*
 * Tests whether the original of the current journal request user's profile entry is hidden in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Original_Hidden extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().isHidden(scope.getContext());
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // False is the fallback after any caught exception; the method never throws.
        return false;
    }
}
