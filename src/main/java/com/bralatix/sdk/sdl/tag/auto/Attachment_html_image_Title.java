/*
 * Writes the title of the image the current attachment returns for the scope's current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the title of an icon.
 * 
 * @see com.bralatix.sdk.Icon#getTitle()
 */
public final class Attachment_html_image_Title extends Tag {

    public Attachment_html_image_Title( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The title is read straight off the icon, with no conversion before the helper
            // receives it.
            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getTitle();
        } );
    }
}
