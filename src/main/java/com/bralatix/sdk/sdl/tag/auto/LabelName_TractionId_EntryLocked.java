/*
 * Reports whether the entry of the current LabelName's traction ID is locked. Any runtime failure
 * is turned into a logged warning and false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID's entry is locked, otherwise false.
 *@end
 */
public final class LabelName_TractionId_EntryLocked
extends BooleanTag
{
    public LabelName_TractionId_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try {
            // The scope supplies both the LabelName, read from the "current.LabelName" variable,
            // and the context passed to the lock check.
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isEntryLocked(scope.getContext());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        // Reached only after an exception, so failed lookups evaluate as false.
        return false;
    }
}
