/*
 * Acts as a template condition that asks whether the current PersonalDraft's goal is published in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Published extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .isPublished(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        // Returned only after a caught exception, so a missing draft or goal evaluates as false.
        return false;
	}
}
