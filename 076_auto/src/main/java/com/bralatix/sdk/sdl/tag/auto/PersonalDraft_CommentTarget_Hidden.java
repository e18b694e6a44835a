/*
 * Resolves a boolean SDL tag to whether the current personal draft's comment target is hidden in
 * the scope's context; any runtime error yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Hidden extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            resolution = _target.getCommentTarget().isHidden( scope.getContext() );
        } catch( NullPointerException _exp ) {
            // A null draft or comment target arrives here as a NullPointerException and is
            // reported as a missing-object warning.
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
