/*
 * Answers, as a boolean SDL tag, whether the current attachment's entry traction id reports its
 * entry unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_EntryUnlocked
    extends BooleanTag
{
    public Attachment_EntryTractionId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().isEntryUnlocked(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
