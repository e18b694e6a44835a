/*
 * Stateless singleton DateRangeProvider that answers with the focus range of the scope's current
 * journal request.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;

public final class FocusRangeProvider implements DateRangeProvider {
	private static final DateRangeProvider instance = new FocusRangeProvider();
	
	public static final DateRangeProvider getInstance() {
		return instance;
	}
	
	
	/**
	 * The private constructor keeps the shared instance the only one.
	 */
	private FocusRangeProvider() {}
	
	
	@Override
	public final DateRange getDateRange(Scope scope) {
		// use the focus date range
		return scope.getCurrentJournalRequest().getFocusRange();
	}
}
