/*
 * Condition tag that is true only when the current personal draft's comment target reports itself
 * published for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Published extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            boolean value = in.getCommentTarget().isPublished(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        // Reached only after an exception has been logged, so a missing draft or target makes the
        // condition false instead of propagating the error.
        return false;
    }
    
}
