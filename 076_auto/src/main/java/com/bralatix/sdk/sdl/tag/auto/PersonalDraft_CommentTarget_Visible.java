/*
 * Condition tag that is true when the current personal draft's comment target is visible in the
 * scope's context, and false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Visible extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            boolean value = in.getCommentTarget().isVisible(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            // A null draft or comment target lands here and is logged as a missing object before
            // false is returned.
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        return false;
    }
    
}
