package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Provides access to the project associated with the most recent revision of the milestone of the current
 * personal draft.
 */
public final class PersonalDraft_Milestone_Latest_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            // A null anywhere along the chain, from the scope variable through the milestone and
            // its latest revision to the project, is caught below and yields null rather than
            // propagating.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).getProject();
        } catch (NullPointerException npe) {
            // Null links are expected in templates, so they are logged as a missing object instead
            // of an unexpected error.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception; callers must treat null as "no project".
        return null;
    }
}
