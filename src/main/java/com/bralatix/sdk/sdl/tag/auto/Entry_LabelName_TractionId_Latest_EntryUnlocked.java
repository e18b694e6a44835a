/*
 * Tests isEntryUnlocked on the latest object resolved from the current entry's label-name traction
 * id, with the scope's context for both steps; failures give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_EntryUnlocked extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // If getLatest returns null, calling isEntryUnlocked throws a NullPointerException, so
            // a traction id with no latest object reads as false.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
