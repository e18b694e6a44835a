/*
 * Writes the current attachment's own URL, built by the attachment from the URL generator held in
 * the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the url on the install for this object.
 * 
 * @see IAttachment#getURL(com.bralatix.sdk.url.IUrlGenerator)
 */
public final class Attachment_URL extends Tag {

    public Attachment_URL( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // Unlike the traction-id URL tag, no intermediate object is visited here.
            return scope.getCurrentAttachment().getURL( scope.getCurrentUrlGenerator() );
        } );
    }
}
