/*
 * Tests whether the current journal request's project is a favorite by passing the scope's context
 * to isFavorite; failures are logged and yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/project/<b>favorite</b>]} */
public final class CJournalRequest_Project_Favorite extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            // The context is read from the scope on each evaluation, not kept in the tag.
            return scope.getCurrentJournalRequest().getProject()
                .isFavorite(scope.getContext());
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
