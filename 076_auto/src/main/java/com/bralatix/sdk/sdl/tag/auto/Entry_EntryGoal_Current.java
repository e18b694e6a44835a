/*
 * Reports isCurrent for the current entry's goal under the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_Current
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest()).isCurrent();
        } catch (NullPointerException x) {
            // A missing scope, entry or goal is logged here, and control then falls through to the
            // final false.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
