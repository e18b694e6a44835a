/*
 * Acts as a template condition that asks whether the project of the current PersonalDraft's goal
 * is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Project_Active extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            // isActive takes no context, unlike the isPublished and isVisible checks; a null
            // draft, goal or project throws here and the result is false.
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .getProject()
                                .isActive();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        return false;
	}
}
