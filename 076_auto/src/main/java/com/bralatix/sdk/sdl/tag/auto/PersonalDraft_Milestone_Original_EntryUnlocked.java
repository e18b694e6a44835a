package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates if the entry the original version of the milestone of the current personal draft is
 * associated with is unlocked.
 */
public final class PersonalDraft_Milestone_Original_EntryUnlocked extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            // A missing original is caught below and yields false, so this tag is not simply the
            // negation of EntryLocked.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().isEntryUnlocked(scope.getContext());
        } catch (NullPointerException npe) {
            // Null links are logged as missing objects.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception; with missing data both lock tags read false.
        return false;
    }
}
