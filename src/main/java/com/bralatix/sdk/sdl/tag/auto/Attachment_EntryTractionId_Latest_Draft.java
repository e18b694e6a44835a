/*
 * Answers, as a boolean SDL tag, whether the latest object of the current attachment's entry
 * traction id is a draft in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_Draft
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_Draft(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isDraft(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Reached after either logged exception, so a failure to resolve the latest object reads
        // as not a draft.
        return false;
    }
}
