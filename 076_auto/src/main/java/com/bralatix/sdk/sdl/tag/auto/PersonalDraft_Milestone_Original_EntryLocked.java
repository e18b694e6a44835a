package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates if the entry the original version of the milestone of the current personal draft is
 * associated with is locked.
 */
public final class PersonalDraft_Milestone_Original_EntryLocked extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            // A missing original is caught below, which yields false rather than an error.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().isEntryLocked(scope.getContext());
        } catch (NullPointerException npe) {
            // Null links are logged as missing objects, not unexpected errors.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception; a missing entry and an unlocked one both read as
        // false.
        return false;
    }
}
