/*
 * Boolean tag reporting whether the scope's current attachment is locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Locked extends BooleanTag
{
    public Attachment_Locked(Configuration config) {
        super(config);
    }

    /**
     * Same deferred-lambda pattern as the other boolean tags here, with false given as the
     * fallback.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().isLocked(),
            false
        );
    }
}
