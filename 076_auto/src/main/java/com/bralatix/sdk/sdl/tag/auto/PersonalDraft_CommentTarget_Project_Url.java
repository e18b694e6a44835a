/*
 * Outputs the project URL reached through the current personal draft's comment target, passing the
 * scope's current URL generator to getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Project_Url extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The generator is passed through unchanged; a NullPointerException raised anywhere in
            // this chain is reported below as a missing object rather than a generic error.
            String out_value = in.getCommentTarget().getProject().getUrl(scope.getCurrentUrlGenerator() );
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
