/*
 * Boolean tag that is true when the user who last modified the current attachment reports itself
 * valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_LastModifiedBy_Valid extends BooleanTag
{
    public Attachment_LastModifiedBy_Valid(Configuration config) {
        super(config);
    }

    /**
     * The lookup chain is deferred inside a lambda, and false is handed to the helper as the
     * fallback result.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getLastModifiedBy().isValid(),
            false
        );
    }
}
