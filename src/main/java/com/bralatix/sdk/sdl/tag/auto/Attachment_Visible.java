/*
 * Boolean tag answering through isTrue whether the current attachment is visible.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether the attachment is visible.
 * 
 * @see IAttachment#isVisible()
 */
public final class Attachment_Visible extends BooleanTag {

    public Attachment_Visible( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // The attachment is read from the scope inside the lambda, and false is the third argument
        // to the helper.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isVisible();
        }, false );
    }
}
