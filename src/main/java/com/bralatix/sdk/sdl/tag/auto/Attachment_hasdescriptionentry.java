/*
 * Boolean tag answering through isTrue whether the current attachment has a description entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether the attachment has a description entry.
 * 
 * @see IAttachment#hasDescriptionEntry()
 */
public final class Attachment_hasdescriptionentry extends BooleanTag {

    public Attachment_hasdescriptionentry( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // The check runs inside the lambda, so the inherited helper is what invokes it, and false
        // is passed with it.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().hasDescriptionEntry();
        }, false );
    }
}
