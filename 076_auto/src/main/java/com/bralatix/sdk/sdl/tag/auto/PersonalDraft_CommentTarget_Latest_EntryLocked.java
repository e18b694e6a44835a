/*
 * Answers a boolean SDL tag with whether the latest item of the current personal draft's comment
 * target has its entry locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Latest_EntryLocked extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The context is fetched from the scope twice, once for getLatest and once for
            // isEntryLocked, and both get the same scope.
            resolution = _target.getCommentTarget().getLatest( scope.getContext() ).isEntryLocked( scope.getContext() );
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
