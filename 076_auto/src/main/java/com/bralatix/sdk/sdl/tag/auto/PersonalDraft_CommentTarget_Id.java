/*
 * Outputs the id of the current personal draft's comment target as text for an SDL tag, logging
 * rather than propagating runtime failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Id extends Tag {
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // Checked exceptions such as IOException are not caught by either handler below and
            // leave through eval's throws clause.
            write_if_not_null(out, String.valueOf(_target.getCommentTarget().getId()));
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
    }
}
