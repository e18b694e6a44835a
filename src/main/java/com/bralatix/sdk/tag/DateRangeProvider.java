package com.bralatix.sdk.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;

/**
 * Interface for providing DateRange objects used by date range unit tags such as {@link DateRangeUnitMatch}.
 */
public interface DateRangeProvider {
	/**
	 * Get the DateRange to use for unit evaluation.
	 * @param scope the Scope of the specific tag.
	 * @return the DateRange.
	 */
	DateRange getDateRange(Scope scope);
}
