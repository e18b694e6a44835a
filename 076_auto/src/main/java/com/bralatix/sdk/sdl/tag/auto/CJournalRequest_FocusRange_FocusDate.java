/*
 * Supplies the focus date of the current journal request's focus range to the DateTag base, or
 * null after a logged failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final
class CJournalRequest_FocusRange_FocusDate extends DateTag
{
    protected final Date getDate(Scope scope)
    {
        Date result = null;
        try
        {
            result = scope.getCurrentJournalRequest().getFocusRange().getFocusDate();
        }
        catch (NullPointerException e)
        {
            // Logged as a missing object, leaving result null for the caller.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return result;
    }
}
