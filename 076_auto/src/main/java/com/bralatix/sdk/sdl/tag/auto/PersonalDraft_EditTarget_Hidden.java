/*
 * Condition tag that is true when the current personal draft's edit target is hidden for the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Hidden extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            boolean value = in.getEditTarget().isHidden(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            // Any other runtime exception, such as a failed cast of the scope variable, is logged
            // with a generic message and the tag still returns false.
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        return false;
    }
    
}
