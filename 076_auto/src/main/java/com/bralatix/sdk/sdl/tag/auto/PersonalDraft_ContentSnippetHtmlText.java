/*
 * Outputs the HTML-text snippet of the current personal draft's content, taken directly from the
 * draft held in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_ContentSnippetHtmlText extends Tag {
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            String out_value = in.getContentSnippetHtmlText();
            write_if_not_null( out, out_value );
        } catch ( NullPointerException e ) {
            // If getVariable returns null for current.PersonalDraft, the call on it throws and the
            // exception lands here, and nothing is written.
            logMissingObjectWarning( scope, e );
        } catch( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
    } 
    
}
