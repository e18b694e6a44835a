/*
 * Answers a template condition by walking from the scope's current entry through its label name
 * and traction ID to the latest item for the scope's context, then asking that item whether its
 * entry is locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_EntryLocked extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
        } catch (NullPointerException e)
        {
            // On failure this tag and Latest_EntryUnlocked both answer false, so they are not
            // complements when the chain breaks.
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            // Other runtime errors, such as one thrown inside isEntryLocked, are logged as
            // unexpected and also read false.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
