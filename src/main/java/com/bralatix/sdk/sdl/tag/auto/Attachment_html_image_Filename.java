/*
 * Writes the filename of the image the current attachment returns for the scope's current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the image filename.
 * 
 * @see com.bralatix.sdk.Icon#getFilename()
 */
public final class Attachment_html_image_Filename extends Tag {

    public Attachment_html_image_Filename( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The journal request argument is read from the same scope that supplies the
            // attachment.
            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getFilename();
        } );
    }
}
