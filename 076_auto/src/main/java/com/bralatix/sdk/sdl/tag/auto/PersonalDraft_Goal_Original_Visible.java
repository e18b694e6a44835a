/*
 * Acts as a template condition that asks whether the original of the current PersonalDraft's goal
 * is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Original_Visible extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .getOriginal()
                                .isVisible(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        // Reached only when an exception was caught and logged, so any failure makes the tag
        // evaluate as false.
        return false;
	}
}
