/*
 * Returns the show-media flag of the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/<b>show-media</b>]} */
public final class CJournalRequest_ShowMedia extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getShowMedia();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }            
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // False here is the fallback after a logged failure, so callers cannot tell it from a
        // request whose flag is really off.
        return false;
    }
}
