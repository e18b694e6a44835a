/*
 * Writes the height of the image the current attachment returns for the current journal request,
 * as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the height of an icon.
 * 
 * @see com.bralatix.sdk.Icon#getHeight()
 */
public final class Attachment_html_image_Height extends Tag {

    public Attachment_html_image_Height( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // String.valueOf turns the height into text, so a height of 16 is handed over as "16".
            return String.valueOf( scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getHeight() );
        } );
    }
}
