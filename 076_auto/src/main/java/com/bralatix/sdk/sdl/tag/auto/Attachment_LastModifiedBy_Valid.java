/*
 * Answers with isValid of the current attachment's last modifier; a NullPointerException in that
 * chain is logged as a missing object, any other runtime error as a warning, and both yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_LastModifiedBy_Valid
extends BooleanTag
{
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getLastModifiedBy().isValid();
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
