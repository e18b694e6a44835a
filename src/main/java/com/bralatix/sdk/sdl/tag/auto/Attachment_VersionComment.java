/*
 * Writes the comment recorded with the current attachment's version, supplied lazily as a lambda
 * to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the version-comment.
 * 
 * @see com.bralatix.sdk.IAttachment#getVersionComment()
 */
public final class Attachment_VersionComment extends Tag {

    public Attachment_VersionComment( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final void eval( Scope scope, PrintWriter out ) {

        writeNonEmptyWithDefaultErrorHandling( scope, out, () -> {

            // Returned unconverted, in contrast to the numeric version tag that wraps its value in
            // String.valueOf.
            return scope.getCurrentAttachment().getVersionComment();
        } );
    }
}
