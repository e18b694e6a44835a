/*
 * Tests whether the original of the current journal request user's profile entry is
 * entry-unlocked, using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Original_EntryUnlocked extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().isEntryUnlocked(scope.getContext());
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // isEntryUnlocked is called in its own right rather than negating the locked check, so on
        // failure both tags read false.
        return false;
    }
}
