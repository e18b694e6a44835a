/*
 * Boolean tag that asks the current journal request's focus range whether it covers all time,
 * answering false if any step throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_FocusRange_AllTime extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().getFocusRange().isAllTime();
        }
        catch (NullPointerException e)
        {
            // A null current request or focus range lands here, not in the general branch.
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
