/*
 * Supplies ProjectTag with the project of the original of the current PersonalDraft's goal, read
 * from the scope variable current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_Goal_Original_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getProject();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        // Returned after any caught exception, so ProjectTag receives null for a missing draft,
        // goal or original.
        return null;
    }
}
