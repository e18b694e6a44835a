package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates if the most recent revision of the milestone of the current personal draft is visible.
 */
public final class PersonalDraft_Milestone_Latest_Visible extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            // Any null link in the chain is caught below, so the tag reads as false.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).isVisible(scope.getContext());
        } catch (NullPointerException npe) {
            // Missing objects are logged apart from other runtime failures.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so an error reads as "not visible".
        return false;
    }
}
