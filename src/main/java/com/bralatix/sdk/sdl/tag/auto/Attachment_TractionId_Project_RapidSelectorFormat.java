/*
 * Writes the rapid selector format of the project linked to the current attachment's traction id,
 * with the lookup supplied as a lambda to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the rapid selector format for the project.
 * 
 * @see IProject#getRapidSelectorFormat()
 */
public final class Attachment_TractionId_Project_RapidSelectorFormat extends Tag {

    public Attachment_TractionId_Project_RapidSelectorFormat( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // Read fresh from the scope on every eval.
            return scope.getCurrentAttachment().getTractionId().getProject().getRapidSelectorFormat();
        } );
    }
}
