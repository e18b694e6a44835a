/*
 * Answers whether the current entry's goal for the current journal request is complete. A missing
 * object or other runtime failure is logged and read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_Complete
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest()).isComplete();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
