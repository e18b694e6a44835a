/*
 * Boolean tag that is true when the current journal request's focus range reports all time.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_FocusRange_AllTime extends BooleanTag {

	public CJournalRequest_FocusRange_AllTime(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * Both the request and its focus range are looked up inside the lambda, with false as the
	 * helper's fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().isAllTime(),
			false);
	}

}
