/*
 * Emits the name of the comment target's project for the current personal draft, using the same
 * lookup chain as the key and id tags with only the last getter changed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Project_Name extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            String out_value = in.getCommentTarget().getProject().getName();
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            // Any other runtime failure is logged with a generic message, such as a failed cast
            // when the scope variable holds another type.
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
