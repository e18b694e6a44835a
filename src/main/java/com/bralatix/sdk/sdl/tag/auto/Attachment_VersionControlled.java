/*
 * Boolean tag answering through isTrue whether the current attachment is under version control.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks if the attachment is under version control.
 * 
 * @see IAttachment#isVersionControlled()
 */
public final class Attachment_VersionControlled extends BooleanTag {

    public Attachment_VersionControlled( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // The query is deferred into a lambda, and the inherited helper receives it together with
        // false.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isVersionControlled();
        }, false );
    }
}
