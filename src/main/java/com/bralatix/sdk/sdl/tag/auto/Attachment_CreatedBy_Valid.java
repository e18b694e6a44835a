/*
 * Tells the BooleanTag base the result of isValid on the current attachment's creator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:createdBy:valid/&gt;
 */
public final class Attachment_CreatedBy_Valid extends BooleanTag
{
    public Attachment_CreatedBy_Valid(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // The chain runs lazily inside the helper, and false goes in as its third argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getCreatedBy().isValid(), false);
    }
}
