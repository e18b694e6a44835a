/*
 * Writes the key of the project linked to the current attachment's traction id, supplying the
 * value lazily through a lambda to the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the key of the project.
 * 
 * @see IProject#getKey()
 */
public final class Attachment_TractionId_Project_Key extends Tag {

    public Attachment_TractionId_Project_Key( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The scope supplies the attachment at evaluation time, and the tag itself keeps no
            // fields.
            return scope.getCurrentAttachment().getTractionId().getProject().getKey();
        } );
    }
}
