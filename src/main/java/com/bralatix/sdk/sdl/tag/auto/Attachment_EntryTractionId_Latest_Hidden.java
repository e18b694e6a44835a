/*
 * Answers, as a boolean SDL tag, whether the latest object resolved from the current attachment's
 * entry traction id is hidden in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_Hidden
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isHidden(scope.getContext());
        } catch (NullPointerException npe) {
            // A missing attachment, id or latest object is logged here as a missing object
            // warning.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
