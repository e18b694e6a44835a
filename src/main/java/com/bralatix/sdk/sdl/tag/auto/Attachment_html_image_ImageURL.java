/*
 * Writes the URL of the attachment's image for the current journal request, built by the image
 * from the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the image url.
 * 
 * @see com.bralatix.sdk.Icon#getImageURL(com.bralatix.sdk.url.IUrlGenerator)
 */
public final class Attachment_html_image_ImageURL extends Tag {

    public Attachment_html_image_ImageURL( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The journal request picks the image, and the URL generator then builds its address.
            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getImageURL(
                    scope.getCurrentUrlGenerator() );
        } );
    }
}
