/*
 * Writes the display name of the project reached through the current attachment's traction id,
 * built inside a lambda given to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the display name of the project.
 * 
 * @see IProject#getDisplayName()
 */
public final class Attachment_TractionId_Project_DisplayName extends Tag {

    public Attachment_TractionId_Project_DisplayName( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The attachment is read from the scope on each eval, not at construction.
            return scope.getCurrentAttachment().getTractionId().getProject().getDisplayName();
        } );
    }
}
