/*
 * Boolean tag reporting whether the current journal request's focus range has a time part, false
 * on any logged runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_FocusRange_Time extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().getFocusRange().hasTime();
        }
        catch (NullPointerException e)
        {
            // Caught before the general RuntimeException branch, which Java requires since it is a
            // subclass.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
