package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the height of an icon, String variant for use in HTML tags.
 * 
 * @see com.bralatix.sdk.Icon#getHeightHTML()
 */
public final class Attachment_html_image_HeightHTML extends Tag {

    public Attachment_html_image_HeightHTML( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        // The string form of the height for HTML tags, read from the icon picked by the current
        // journal request, inside the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getHeightHTML();
        } );
    }
}
