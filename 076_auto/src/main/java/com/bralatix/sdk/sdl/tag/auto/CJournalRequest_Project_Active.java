/*
 * Reports whether the current journal request's project is active; a missing request or project,
 * or any runtime failure, is logged and treated as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/project/<b>active</b>]} */
public final class CJournalRequest_Project_Active extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getProject().isActive();
        }
        catch (NullPointerException e) {
            // A null request or project makes the chained call throw here.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
