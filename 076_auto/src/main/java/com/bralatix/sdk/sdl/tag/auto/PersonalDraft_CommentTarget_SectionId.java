/*
 * Writes the section id of the current personal draft's comment target, read through the scope
 * variable current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_SectionId extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The value is used as returned, without String.valueOf, so a null section id goes to
            // write_if_not_null as null.
            String out_value = in.getCommentTarget().getSectionId();
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
