/*
 * Answers, as a boolean SDL tag, whether the entry of the latest object, resolved from the current
 * attachment's entry traction id, is locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_EntryLocked
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            // Both calls receive the scope's context; a null from getLatest raises
            // NullPointerException, which is logged and then answered with false.
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
