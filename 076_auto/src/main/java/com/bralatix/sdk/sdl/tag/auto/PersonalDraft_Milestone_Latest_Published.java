package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates if the most recent revision of the milestone of the current personal draft was published.
 */
public final class PersonalDraft_Milestone_Latest_Published extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            // Any null link in the draft, milestone or latest revision chain is caught below, so
            // the tag reads as false.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).isPublished(scope.getContext());
        } catch (NullPointerException npe) {
            // A missing object is logged separately from other runtime failures.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so an error reads as "not published".
        return false;
    }
}
