/*
 * Answers, as a boolean SDL tag, whether the latest object resolved from the current attachment's
 * entry traction id is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_Visible
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isVisible(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // A logged exception falls through to false, so a failed lookup reads as not visible.
        return false;
    }
}
