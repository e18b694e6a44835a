/*
 * Writes the data URL of the icon that getIcon12 returns for the current attachment, with no
 * journal request involved.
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
public final class Attachment_icon12_html_image_DataUrl extends Tag {

    public Attachment_icon12_html_image_DataUrl( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The whole chain runs inside the lambda handed to the inherited write helper.
            return scope.getCurrentAttachment().getIcon12().getDataUrl();
        } );
    }
}
