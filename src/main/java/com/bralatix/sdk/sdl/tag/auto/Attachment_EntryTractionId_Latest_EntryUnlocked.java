/*
 * Answers, as a boolean SDL tag, whether the entry of the latest object, resolved from the current
 * attachment's entry traction id, is unlocked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_EntryTractionId_Latest_EntryUnlocked
    extends BooleanTag
{
    public Attachment_EntryTractionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // On a logged failure this returns false, which does not imply that the locked tag would
        // return true.
        return false;
    }
}
