/*
 * Reports isCurrentDraft for the goal of the current entry under the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_CurrentDraft
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .isCurrentDraft();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        // Shared failure result for both catch clauses.
        return false;
    }
}
