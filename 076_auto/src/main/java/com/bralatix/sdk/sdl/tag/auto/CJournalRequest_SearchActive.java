/*
 * Reports whether search is active on the current journal request, or false after logging a
 * warning when no request is available or the getter throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/<b>search-active</b>]} */
public final class CJournalRequest_SearchActive extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getSearchActive();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
