/*
 * Writes the current attachment's version as text through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the attachments current version of the attachment.
 * 
 * @see IAttachment#getVersion()
 */
public final class Attachment_Version extends Tag {

    public Attachment_Version( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // String.valueOf converts the version before it is handed over, so version 3 becomes
            // the text "3".
            return String.valueOf( scope.getCurrentAttachment().getVersion() );
        } );
    }
}
