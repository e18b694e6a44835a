/*
 * Writes the data URL of the image the current attachment returns for the scope's current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the data url of an icon.
 * 
 * @see com.bralatix.sdk.Icon#getDataUrl()
 */
public final class Attachment_html_image_DataUrl extends Tag {

    public Attachment_html_image_DataUrl( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The image lookup runs inside the lambda on every eval, and this class keeps no copy
            // of it.
            return scope.getCurrentAttachment().getImage( scope.getCurrentJournalRequest() ).getDataUrl();
        } );
    }
}
