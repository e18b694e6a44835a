/*
 * Outputs, as text, the type of the latest item reached from the current personal draft's comment
 * target, for an SDL output tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Latest_Type extends Tag {
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getType needs no context; only getLatest does. Any runtime failure in the chain is
            // logged, and nothing is written.
            write_if_not_null(out, String.valueOf(_target.getCommentTarget().getLatest( scope.getContext() ).getType()));
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
    }
}
