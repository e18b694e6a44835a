/*
 * Boolean tag that is true when the current attachment's project is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Project_Active extends BooleanTag
{
    public Attachment_Project_Active(Configuration config) {
        super(config);
    }

    /**
     * False is passed as the fallback, and the attachment and project lookups run only inside the
     * helper.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getProject().isActive(),
            false
        );
    }
}
