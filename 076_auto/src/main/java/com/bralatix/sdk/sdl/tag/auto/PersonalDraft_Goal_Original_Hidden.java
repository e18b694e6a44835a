/*
 * Acts as a template condition that asks whether the original of the current PersonalDraft's goal
 * is hidden, passing the scope's context to isHidden.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Original_Hidden extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .getOriginal()
                                .isHidden(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        // Reached only after an exception was caught, so a missing draft, goal or original, or any
        // other runtime failure, makes the condition false.
        return false;
	}
}
