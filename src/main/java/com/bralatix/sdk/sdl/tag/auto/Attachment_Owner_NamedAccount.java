/*
 * Boolean tag that is true when the current attachment's owner is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Owner_NamedAccount extends BooleanTag
{
    public Attachment_Owner_NamedAccount(Configuration config) {
        super(config);
    }

    /**
     * False is passed as the fallback result, and the owner lookup is deferred inside the lambda.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getOwner().isNamedAccount(),
            false
        );
    }
}
