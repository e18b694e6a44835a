/*
 * Evaluates an SDL condition that is true when the current attachment's entry id reports draft
 * state for the scope's context; any runtime failure is logged and read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Draft
    extends BooleanTag
{
    public Attachment_EntryTractionId_Draft(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Catch order matters: NullPointerException is a RuntimeException, so placing the broader
        // catch first would not compile.
        try {
            // The context comes from the same scope being evaluated, so the draft check is tied to
            // this evaluation's scope.
            return scope.getCurrentAttachment().getEntryTractionId().isDraft(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
