package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Provides access to the project associated with the original version of the milestone of the current
 * personal draft.
 */
public final class PersonalDraft_Milestone_Original_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            // A null original or a null link before it is caught below, and the method then
            // returns null.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getProject();
        } catch (NullPointerException npe) {
            // Null links are logged as missing objects rather than unexpected errors.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception; callers must treat null as "no project".
        return null;
    }
}
