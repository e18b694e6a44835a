/*
 * Acts as a template condition that asks whether the original of the current PersonalDraft's goal
 * is historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Goal_Original_Historic extends BooleanTag {
	public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                                .getGoal()
                                .getOriginal()
                                .isHistoric(scope.getContext());
        } catch (NullPointerException e) {
            // NullPointerException must stay caught before RuntimeException, its superclass; if
            // the two catches were swapped, this one would be unreachable and would not compile.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }

        return false;
	}
}
