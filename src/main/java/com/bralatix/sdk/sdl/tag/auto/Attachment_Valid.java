/*
 * Boolean tag answering through isTrue whether the current attachment reports itself as valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether this is a valid object or not.
 * 
 * @see IAttachment#isValid()
 */
public final class Attachment_Valid extends BooleanTag {

    public Attachment_Valid( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // The check runs inside the lambda, and false is passed alongside it to the inherited
        // helper.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isValid();
        }, false );
    }
}
