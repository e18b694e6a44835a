/*
 * Supplies the focus range of the current journal request as the date range, through one shared,
 * lazily created instance.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;

public class FocusRangeProvider implements DateRangeProvider
{
    private static DateRangeProvider instance = null;
    
    public static final DateRangeProvider getInstance() {
        // Creation is unsynchronized, but the object holds no state, so any instance gives the
        // same result.
        if (instance == null)
        {
            instance = new FocusRangeProvider();
        }
        return instance;
    }
    
    private FocusRangeProvider()
    {
    }
    
    public DateRange getDateRange(final Scope scope)
    {
        return scope.getCurrentJournalRequest().getFocusRange();
    }
}
