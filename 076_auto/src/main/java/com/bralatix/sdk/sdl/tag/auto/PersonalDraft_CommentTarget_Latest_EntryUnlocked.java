/*
 * Answers a boolean SDL tag with whether the latest item of the current personal draft's comment
 * target has its entry unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Latest_EntryUnlocked extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // A thrown exception leaves resolution false, so this tag and Latest_EntryLocked both
            // read false when the chain fails.
            resolution = _target.getCommentTarget().getLatest( scope.getContext() ).isEntryUnlocked( scope.getContext() );
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
