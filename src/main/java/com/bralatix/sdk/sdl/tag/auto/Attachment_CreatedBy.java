/*
 * Supplies the current attachment's creator to the AbstractUserTag base through getUser; the class
 * holds no fields of its own.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * SDL: &lt;attachment:createdBy/&gt;
 */
public final class Attachment_CreatedBy extends AbstractUserTag
{
    public Attachment_CreatedBy(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    protected final User getUser(Scope scope)
    {
        // The lookup runs inside the helper through a lambda, and null is passed as the helper's
        // last argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getCreatedBy(), null);
    }
}
