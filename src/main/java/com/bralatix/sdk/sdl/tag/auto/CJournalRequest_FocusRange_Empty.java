/*
 * Boolean tag that is true when the current journal request's focus range reports itself empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_FocusRange_Empty extends BooleanTag {

	public CJournalRequest_FocusRange_Empty(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The request and focus range are both fetched inside the lambda, with false as the helper's
	 * fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().isEmpty(),
			false);
	}

}
