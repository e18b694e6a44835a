/*
 * Outputs the DOM id of the latest item reached from the current personal draft's comment target,
 * for an SDL tag, logging any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Latest_DomId extends Tag {
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getDomId's value is passed straight to write_if_not_null, without the String.valueOf
            // conversion the Fqid and Id tags apply.
            write_if_not_null(out, _target.getCommentTarget().getLatest( scope.getContext() ).getDomId());
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
    }
}
