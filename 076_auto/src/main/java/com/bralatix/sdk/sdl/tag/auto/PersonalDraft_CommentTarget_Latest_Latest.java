/*
 * Outputs the result of calling getLatest twice in a row, starting from the current personal
 * draft's comment target, as text for an SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Latest_Latest extends Tag {
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The second getLatest is called on the first one's result, so a null first result
            // throws NullPointerException and nothing is written.
            write_if_not_null(out, String.valueOf(_target.getCommentTarget().getLatest( scope.getContext() ).getLatest( scope.getContext() )));
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
    }
}
