/*
 * Writes the filename the current attachment was uploaded with, supplying it as a lambda to the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the filename the attachment was uploaded with.
 * 
 * @see IAttachment#getUploadFilename()
 */
public final class Attachment_UploadFilename extends Tag {

    public Attachment_UploadFilename( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // The attachment comes from the scope on each eval, and the tag keeps no attachment of
            // its own.
            return scope.getCurrentAttachment().getUploadFilename();
        } );
    }
}
