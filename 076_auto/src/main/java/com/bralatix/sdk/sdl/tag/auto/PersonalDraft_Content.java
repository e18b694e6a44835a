/*
 * Writes the content of the draft held in the scope variable current.PersonalDraft, reading it
 * straight from the draft rather than through a target.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Content extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The content is passed on as returned, so null content reaches write_if_not_null
            // unchanged.
            String out_value = in.getContent();
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
