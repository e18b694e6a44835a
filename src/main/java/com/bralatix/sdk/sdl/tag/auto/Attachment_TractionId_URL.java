/*
 * Writes the URL of the current attachment's traction id itself, stopping before the project,
 * using the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the url on the install for this object.
 * 
 * @see ITractionId#getURL(com.bralatix.sdk.url.IUrlGenerator)
 */
public final class Attachment_TractionId_URL extends Tag {

    public Attachment_TractionId_URL( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The attachment and the generator are both taken from the same scope.
            return scope.getCurrentAttachment().getTractionId().getURL( scope.getCurrentUrlGenerator() );
        } );
    }
}
