/*
 * Supplies the begin date of the current journal request's focus range to the inherited date tag
 * for output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class CJournalRequest_FocusRange_BeginDate extends DateTag {

	public CJournalRequest_FocusRange_BeginDate(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * null is the helper's fallback argument, and the request and range are read anew on each
	 * call.
	 */
	@Override
	protected final Date getDate(final Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().getBeginDate(),
			null);
	}

}
