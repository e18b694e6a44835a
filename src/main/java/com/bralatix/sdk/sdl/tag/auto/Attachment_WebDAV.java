package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether the attachment is a file using WebDAV or not.
 * 
 * @see IAttachment#isWebDAV()
 */
public final class Attachment_WebDAV extends BooleanTag {

    public Attachment_WebDAV( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // The WebDAV check runs inside the lambda, and false is the fallback handed to the shared
        // helper.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isWebDAV();
        }, false );
    }
}
