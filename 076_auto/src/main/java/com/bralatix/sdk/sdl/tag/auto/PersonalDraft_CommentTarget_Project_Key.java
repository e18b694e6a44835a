/*
 * Prints the key of the project attached to the comment target of the draft stored under
 * current.PersonalDraft; on any error the exception is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Project_Key extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            String out_value = in.getCommentTarget().getProject().getKey();
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            // Reached when the draft, its comment target or its project is null; this catch has to
            // come first because Java rejects it after the broader RuntimeException catch.
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
