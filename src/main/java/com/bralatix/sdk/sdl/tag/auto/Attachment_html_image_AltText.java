/*
 * Writes the alternative text of the image the current attachment picks for the scope's current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the alternative text of an icon.
 * 
 * @see com.bralatix.sdk.Icon#getAltText()
 */
public final class Attachment_html_image_AltText extends Tag {

    public Attachment_html_image_AltText( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // Both the attachment and the journal request come from the scope, and the icon is
            // fetched anew on each eval.
            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getAltText();
        } );
    }
}
