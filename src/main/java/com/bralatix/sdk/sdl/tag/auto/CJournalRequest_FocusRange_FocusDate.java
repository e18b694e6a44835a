/*
 * Supplies the focus date of the current journal request's focus range to the inherited date tag
 * for output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class CJournalRequest_FocusRange_FocusDate extends DateTag {

	public CJournalRequest_FocusRange_FocusDate(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The request and range are fetched inside the lambda on each call, with null as the helper's
	 * fallback argument.
	 */
	@Override
	protected final Date getDate(final Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().getFocusDate(),
			null);
	}

}
