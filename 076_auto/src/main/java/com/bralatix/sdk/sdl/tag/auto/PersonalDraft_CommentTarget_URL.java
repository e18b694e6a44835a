/*
 * Emits the URL of the current personal draft's comment target itself, not of its project, using
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_URL extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The comment target's method is getURL, while the project tags call getUrl and
            // getPermalink; all of them receive the same generator from the scope.
            String out_value = in.getCommentTarget().getURL(scope.getCurrentUrlGenerator() );
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
