/*
 * Tests whether the original of the current journal request user's profile entry is entry-locked,
 * with the scope's context supplied to the lookup and check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Original_EntryLocked extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().isEntryLocked(scope.getContext());
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // False can stand for a real answer or for a failure logged above.
        return false;
    }
}
