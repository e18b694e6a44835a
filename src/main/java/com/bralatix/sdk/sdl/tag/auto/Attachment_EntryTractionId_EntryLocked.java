/*
 * Answers, as a boolean SDL tag, whether the current attachment's entry traction id reports its
 * entry locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_EntryLocked
    extends BooleanTag
{
    public Attachment_EntryTractionId_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().isEntryLocked(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Fallback after a logged exception: a null in the chain or any other runtime error yields
        // false instead of propagating.
        return false;
    }
}
