/*
 * Boolean tag that is true when the current attachment's owner reports itself valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Owner_Valid extends BooleanTag
{
    public Attachment_Owner_Valid(Configuration config) {
        super(config);
    }

    /**
     * The lookups are deferred in the lambda, with false handed to the helper as the fallback.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getOwner().isValid(),
            false
        );
    }
}
