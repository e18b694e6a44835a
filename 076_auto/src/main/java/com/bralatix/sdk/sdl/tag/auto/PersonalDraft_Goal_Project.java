/*
 * Supplies ProjectTag with the project of the current PersonalDraft's goal, with no step through
 * the original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_Goal_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getProject();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        // Returned after any caught exception, so ProjectTag receives null for a missing draft or
        // goal.
        return null;
    }
}
