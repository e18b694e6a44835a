/*
 * Tells the BooleanTag base the current attachment's isDirectory flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:directory/&gt;
 */
public final class Attachment_Directory extends BooleanTag
{
    public Attachment_Directory(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // The check runs lazily inside the helper, with false as its third argument.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().isDirectory(), false);
    }
}
