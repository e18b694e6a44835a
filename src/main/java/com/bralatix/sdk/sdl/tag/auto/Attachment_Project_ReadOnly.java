/*
 * Boolean tag that is true when the current attachment's project is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Project_ReadOnly extends BooleanTag
{
    public Attachment_Project_ReadOnly(Configuration config) {
        super(config);
    }

    /**
     * False is passed as the fallback, and the attachment and project are resolved lazily inside
     * the lambda.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getProject().isReadOnly(),
            false
        );
    }
}
