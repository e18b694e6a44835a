/*
 * Boolean tag that is true when the current attachment's owner is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Owner_Active extends BooleanTag
{
    public Attachment_Owner_Active(Configuration config) {
        super(config);
    }

    /**
     * Both the attachment lookup and the owner lookup run inside the lambda, and false is the
     * fallback handed to the helper.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getOwner().isActive(),
            false
        );
    }
}
