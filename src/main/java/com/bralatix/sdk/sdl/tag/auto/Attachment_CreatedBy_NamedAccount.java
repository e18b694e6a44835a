/*
 * Tells the BooleanTag base whether the current attachment's creator is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * SDL: &lt;attachment:createdBy:namedAccount/&gt;
 */
public final class Attachment_CreatedBy_NamedAccount extends BooleanTag
{
    public Attachment_CreatedBy_NamedAccount(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // The result comes from isNamedAccount on the creator; false is passed as the helper's
        // third argument alongside the deferred lookup.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentAttachment().getCreatedBy().isNamedAccount(), false);
    }
}
