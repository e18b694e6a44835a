/*
 * Writes the id of the project linked to the current attachment's traction id as text through the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the id of the project.
 * 
 * @see IProject#getId()
 */
public final class Attachment_TractionId_Project_Id extends Tag {

    public Attachment_TractionId_Project_Id( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // String.valueOf turns the id into text first, so an id of 42 is handed over as "42".
            return String.valueOf( scope.getCurrentAttachment().getTractionId().getProject().getId() );
        } );
    }
}
