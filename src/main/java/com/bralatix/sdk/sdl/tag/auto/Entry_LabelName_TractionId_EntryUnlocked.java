/*
 * Tests isEntryUnlocked with the scope's context on the traction id of the current entry's label
 * name, turning missing objects and other runtime failures into false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_EntryUnlocked extends BooleanTag
{
    public Entry_LabelName_TractionId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().isEntryUnlocked(scope.getContext());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            // Every path out of isTrue returns a boolean, so the caller never receives an
            // exception from this tag, only a logged warning and false.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
