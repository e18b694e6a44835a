/*
 * Outputs the section id of the latest item reached from the current personal draft's comment
 * target for an SDL tag, logging runtime failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Latest_SectionId extends Tag {
    public final void eval( Scope scope, PrintWriter out ) throws IOException {
        try {
            final PersonalDraft _target = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getSectionId's value is handed to write_if_not_null unconverted, and the write
            // happens only if every earlier call returned without throwing.
            write_if_not_null(out, _target.getCommentTarget().getLatest( scope.getContext() ).getSectionId());
        } catch( NullPointerException _exp ) {
            logMissingObjectWarning( scope, _exp );
        } catch( RuntimeException _exp ) {
            logWarning( scope, _exp, "Unexpected SDL tag evaluation error" );
        }
    }
}
