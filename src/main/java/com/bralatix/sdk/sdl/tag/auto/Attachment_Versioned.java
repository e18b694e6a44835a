/*
 * Boolean tag answering through isTrue whether the current attachment is versioned, a separate
 * query from the version-controlled check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks if an attachment is versioned.
 * 
 * @see IAttachment#isVersioned()
 */
public final class Attachment_Versioned extends BooleanTag {

    public Attachment_Versioned( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // Evaluated lazily inside the lambda, with false passed alongside to the helper.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isVersioned();
        }, false );
    }
}
