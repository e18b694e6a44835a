/*
 * Writes the permalink of the project tied to the current attachment's traction id, built with the
 * URL generator the scope currently holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the permalink for a project.
 * 
 * @see IProject#getPermalink(com.bralatix.sdk.url.IUrlGenerator)
 */
public final class Attachment_TractionId_Project_Permalink extends Tag {

    public Attachment_TractionId_Project_Permalink( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The attachment and the URL generator both come from the scope passed to this eval.
            return scope.getCurrentAttachment().getTractionId().getProject().getPermalink(
                    scope.getCurrentUrlGenerator() );
        } );
    }
}
