/*
 * Boolean tag reflecting whether the current journal request is in draft preview mode.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_DraftPreviewMode extends BooleanTag {

	public CJournalRequest_DraftPreviewMode(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The request is fetched inside the lambda when the helper runs it, and false is passed as the
	 * fallback argument.
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,
			() -> scope.getCurrentJournalRequest().isDraftPreviewMode(),
			false);
	}

}
