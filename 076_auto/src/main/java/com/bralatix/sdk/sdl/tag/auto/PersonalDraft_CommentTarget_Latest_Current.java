/*
 * Answers a boolean SDL tag with whether the latest item of the current personal draft's comment
 * target is current, both steps using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Latest_Current extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getLatest and isCurrent each receive the same context; a null from getLatest throws
            // NullPointerException, leaving resolution false.
            resolution = _target.getCommentTarget().getLatest( scope.getContext() ).isCurrent( scope.getContext() );
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
