/*
 * Answers a boolean SDL tag with whether the current personal draft's comment target reports its
 * entry as unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_EntryUnlocked extends BooleanTag {
    public final boolean isTrue( Scope scope ) {
        boolean resolution = false;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // Because failures leave resolution false, this tag and the EntryLocked tag both give
            // false when the chain throws, not opposite values.
            resolution = _target.getCommentTarget().isEntryUnlocked( scope.getContext() );
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        return( resolution );
    }
}
