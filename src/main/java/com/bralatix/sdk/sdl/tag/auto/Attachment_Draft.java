/*
 * Tells the BooleanTag base the current attachment's isDraft flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:draft/&gt;
 */
public final class Attachment_Draft extends BooleanTag
{
    public Attachment_Draft(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // The flag is read lazily inside the helper, with false passed as the third argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isDraft(), false);
    }
}
