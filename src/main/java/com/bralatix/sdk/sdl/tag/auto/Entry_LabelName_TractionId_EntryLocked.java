/*
 * Tests isEntryLocked, with the scope's context, on the traction id reached through the current
 * entry's label name; any runtime failure yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_EntryLocked extends BooleanTag
{
    public Entry_LabelName_TractionId_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // This tag and the EntryUnlocked tag each call their own predicate; neither result is
            // computed by negating the other.
            return scope.getCurrentEntry().getLabelName().getTractionId().isEntryLocked(scope.getContext());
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
