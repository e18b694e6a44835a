/*
 * Writes the exact range unit of the current journal request's focus range as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_FocusRange_ExactRangeUnit extends Tag {

	public CJournalRequest_FocusRange_ExactRangeUnit(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf gives the unit's text form before the helper writes it, and the whole chain
	 * runs within the helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentJournalRequest().getFocusRange().getExactRangeUnit()));
	}

}
