/*
 * Boolean tag asking whether the current journal request's focus range is current, judged with the
 * scope's context; false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_FocusRange_Current extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().getFocusRange().isCurrent(scope.getContext());
        }
        catch (NullPointerException e)
        {
            // NullPointerException is caught first because it is a RuntimeException; the reversed
            // order would not compile.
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
