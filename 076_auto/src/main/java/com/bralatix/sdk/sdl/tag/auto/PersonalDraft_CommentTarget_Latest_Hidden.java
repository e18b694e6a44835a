/*
 * Answers a boolean SDL tag with whether the latest item of the current personal draft's comment
 * target is hidden in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Latest_Hidden extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // Any NullPointerException from this chain is logged as a missing object, and the
            // method still returns its false default.
            resolution = _target.getCommentTarget().getLatest( scope.getContext() ).isHidden( scope.getContext() );
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
