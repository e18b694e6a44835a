/*
 * Acts as a template condition that asks whether the original of the current PersonalDraft's goal
 * is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Original_Published extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .getOriginal()
                                .isPublished(scope.getContext());
        } catch (NullPointerException e) {
            // A null anywhere in the chain lands here and is logged, and the method then falls
            // through to return false.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        return false;
	}
}
