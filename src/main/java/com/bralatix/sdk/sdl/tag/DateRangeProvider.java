/*
 * Declares one lookup that yields a DateRange for a given Scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;

public interface DateRangeProvider {

    public DateRange getDateRange(Scope s);
}
