/*
 * Writes the explicit name of the project linked to the current attachment's traction id via the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the explicit name for the project.
 * 
 * @see IProject#getName()
 */
public final class Attachment_TractionId_Project_Name extends Tag {

    public Attachment_TractionId_Project_Name( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The whole chain sits inside the lambda, so the helper runs it rather than eval
            // itself.
            return scope.getCurrentAttachment().getTractionId().getProject().getName();
        } );
    }
}
