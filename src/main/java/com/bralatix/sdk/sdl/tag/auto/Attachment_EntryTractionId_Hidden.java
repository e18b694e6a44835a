/*
 * Answers, as a boolean SDL tag, whether the current attachment's entry traction id is hidden for
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Hidden
    extends BooleanTag
{
    public Attachment_EntryTractionId_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().isHidden(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Any logged exception, including a missing attachment, drops through to false, so a
        // failed lookup reads as not hidden.
        return false;
    }
}
