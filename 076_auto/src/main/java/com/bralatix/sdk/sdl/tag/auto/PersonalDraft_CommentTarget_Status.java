/*
 * Prints the status of the current personal draft's comment target, evaluated against the scope's
 * context and converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Status extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // String.valueOf accepts any status type; if getStatus returns a null object it
            // becomes the string "null", unlike tags that pass a string straight through.
            String out_value = String.valueOf(in.getCommentTarget().getStatus( scope.getContext() ));
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
