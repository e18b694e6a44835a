/*
 * Tells the BooleanTag base whether the current attachment's creator is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:createdBy:active/&gt;
 */
public final class Attachment_CreatedBy_Active extends BooleanTag
{
    public Attachment_CreatedBy_Active(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // Both getCurrentAttachment and getCreatedBy are called inside the lambda, so the whole
        // chain runs within the helper's call; false is its third argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getCreatedBy().isActive(), false);
    }
}
