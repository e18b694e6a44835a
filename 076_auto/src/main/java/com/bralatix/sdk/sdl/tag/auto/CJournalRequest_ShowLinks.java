/*
 * Returns the current journal request's show-links flag, defaulting to false after a logged
 * warning when the request is null or a runtime exception occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/<b>show-links</b>]} */
public final class CJournalRequest_ShowLinks extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getShowLinks();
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
