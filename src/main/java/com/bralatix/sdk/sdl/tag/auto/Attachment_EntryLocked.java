/*
 * Tells the BooleanTag base the current attachment's isEntryLocked flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:entryLocked/&gt;
 */
public final class Attachment_EntryLocked extends BooleanTag
{
    public Attachment_EntryLocked(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // The lookup runs inside the helper through the lambda, and false is passed as its third
        // argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isEntryLocked(), false);
    }
}
