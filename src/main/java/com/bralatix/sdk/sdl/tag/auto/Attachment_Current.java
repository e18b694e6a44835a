/*
 * Tells the BooleanTag base the current attachment's own isCurrent flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:current/&gt;
 */
public final class Attachment_Current extends BooleanTag
{
    public Attachment_Current(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // Only one getter follows getCurrentAttachment here, and false is passed as the helper's
        // third argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isCurrent(), false);
    }
}
