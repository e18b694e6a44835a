/*
 * Answers whether the latest version reached from the current attachment's entry id is historic in
 * the scope's context, for use as an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_Historic
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Both catches log and fall through to return false; NullPointerException must stay first,
        // being a RuntimeException subclass.
        try {
            // getLatest and isHistoric are both given the scope's context, so the version chosen
            // and the check on it use the same context.
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isHistoric(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
