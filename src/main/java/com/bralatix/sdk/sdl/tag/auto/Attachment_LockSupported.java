/*
 * Boolean tag that asks the scope's current attachment whether locking is supported.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_LockSupported extends BooleanTag
{
    public Attachment_LockSupported(Configuration config) {
        super(config);
    }

    /**
     * Evaluation is deferred to the helper through the lambda, and false is the fallback value
     * passed along.
     */
    public boolean isTrue(final Scope scope) {
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().isLockSupported(),
            false
        );
    }
}
