package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates if the original version of the milestone of the current personal draft is current.
 */
public final class PersonalDraft_Milestone_Original_Current extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            // A null original is dereferenced here and caught below, so a milestone without an
            // original reads as false.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().isCurrent(scope.getContext());
        } catch (NullPointerException npe) {
            // Null links are logged as missing objects rather than unexpected errors.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so an error reads as "not current".
        return false;
    }
}
