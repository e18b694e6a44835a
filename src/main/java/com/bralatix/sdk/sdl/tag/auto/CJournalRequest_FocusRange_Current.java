/*
 * Boolean tag that asks the current journal request's focus range whether it is current for the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_FocusRange_Current extends BooleanTag {

	public CJournalRequest_FocusRange_Current(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * scope.getContext() is passed to isCurrent, and false is the helper's fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().getFocusRange().isCurrent(scope.getContext()),
			false);
	}

}
