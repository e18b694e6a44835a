/*
 * Supplies the focus range begin date of the current journal request to the DateTag base, or null
 * when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final
class CJournalRequest_FocusRange_BeginDate extends DateTag
{
    protected final Date getDate(Scope scope)
    {
        // Starts as null so either catch branch falls through to return null.
        Date result = null;
        try
        {
            result = scope.getCurrentJournalRequest().getFocusRange().getBeginDate();
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return result;
    }
}
