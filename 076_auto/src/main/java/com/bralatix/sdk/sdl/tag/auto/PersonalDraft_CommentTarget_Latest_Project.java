/*
 * Supplies a ProjectTag with the project of the latest item reached from the current personal
 * draft's comment target, or null when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_CommentTarget_Latest_Project extends ProjectTag {
    protected final Project getProject( Scope scope ) {
        Project resolution = null;
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // resolution stays null when anything here throws, so getProject's callers receive
            // null on every logged failure.
            resolution = _target.getCommentTarget().getLatest( scope.getContext() ).getProject();
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
        // A null return from getProject is possible here.
        return( resolution );
    }
}
