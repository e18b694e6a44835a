/*
 * Answers, as a boolean SDL tag, whether the latest object resolved from the current attachment's
 * entry traction id is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_Current
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            // The same scope context goes both to getLatest and to isCurrent; a null latest result
            // throws here and ends as false.
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
