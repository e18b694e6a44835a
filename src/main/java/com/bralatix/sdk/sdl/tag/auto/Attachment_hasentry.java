/*
 * Boolean tag answering through isTrue whether the current attachment has an entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether the attachment has an entry.
 * 
 * @see IAttachment#hasEntry()
 */
public final class Attachment_hasentry extends BooleanTag {

    public Attachment_hasentry( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // Same pattern as the description-entry check, but calling hasEntry, and false accompanies
        // the lambda.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().hasEntry();
        }, false );
    }
}
