/*
 * Supplies the focus range end date of the current journal request to the DateTag base, yielding
 * null if the chain throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final
class CJournalRequest_FocusRange_EndDate extends DateTag
{
    protected final Date getDate(Scope scope)
    {
        Date result = null;
        try
        {
            // A null request or focus range makes this chain throw NullPointerException, handled
            // below as a missing object.
            result = scope.getCurrentJournalRequest().getFocusRange().getEndDate();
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
