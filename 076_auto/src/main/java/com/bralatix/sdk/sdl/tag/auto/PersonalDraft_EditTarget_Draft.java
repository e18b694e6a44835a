/*
 * Condition tag that tests whether the current personal draft's edit target is a draft in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Draft extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            boolean value = in.getEditTarget().isDraft(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        // Both the missing-object path and the generic failure path return this value, so the
        // result alone cannot tell an error from a genuine false.
        return false;
    }
    
}
