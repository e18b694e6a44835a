/*
 * Supplies the end date of the current journal request's focus range to the inherited date tag for
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class CJournalRequest_FocusRange_EndDate extends DateTag {

	public CJournalRequest_FocusRange_EndDate(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The date is read lazily inside the helper, and null is passed as its fallback argument.
	 */
	@Override
	protected final Date getDate(final Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().getEndDate(),
			null);
	}

}
