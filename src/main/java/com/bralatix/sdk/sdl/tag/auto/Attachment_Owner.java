/*
 * Fills the getUser hook of AbstractUserTag with the owner of the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Get the Owner of this Attachment.
 */
public final class Attachment_Owner extends AbstractUserTag
{
    public Attachment_Owner(Configuration config) {
        super(config);
    }

    /**
     * The owner is fetched lazily through the lambda, and null is passed as the fallback object.
     */
    protected User getUser(final Scope scope) {
        return getObjectWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getOwner(),
            null
        );
    }
}
