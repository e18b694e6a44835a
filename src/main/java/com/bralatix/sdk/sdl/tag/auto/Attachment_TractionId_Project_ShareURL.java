/*
 * Writes a shareable URL for the project linked to the current attachment's traction id, produced
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get a url for a project that could be shared.
 * 
 * @see IProject#getShareURL(com.bralatix.sdk.url.IUrlGenerator)
 */
public final class Attachment_TractionId_Project_ShareURL extends Tag {

    public Attachment_TractionId_Project_ShareURL( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The generator passed in is the one the scope holds during this eval.
            return scope.getCurrentAttachment().getTractionId().getProject().getShareURL(
                    scope.getCurrentUrlGenerator() );
        } );
    }
}
