/*
 * Boolean tag reporting whether the project behind the current attachment's traction id is
 * read-only, answering through isTrue rather than writing text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get the project's read only flag.
 * 
 * @see IProject#isReadOnly()
 */
public final class Attachment_TractionId_Project_ReadOnly extends BooleanTag {

    public Attachment_TractionId_Project_ReadOnly( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // false is passed to the helper together with the lambda.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().getTractionId().getProject().isReadOnly();
        }, false );
    }
}
