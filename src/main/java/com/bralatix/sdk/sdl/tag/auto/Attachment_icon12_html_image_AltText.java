/*
 * Writes the alternative text of the icon returned by getIcon12 on the current attachment, and
 * unlike getImage, that call takes no journal request.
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
public final class Attachment_icon12_html_image_AltText extends Tag {

    public Attachment_icon12_html_image_AltText( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The icon is fetched again on each eval inside the lambda.
            return scope.getCurrentAttachment().getIcon12().getAltText();
        } );
    }
}
