/*
 * Writes the backward extend value of the current journal request's focus range as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_FocusRange_BackwardExtend extends Tag {

	public CJournalRequest_FocusRange_BackwardExtend(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf converts the value to text, so an extend of 3 is written as 3, inside the
	 * helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentJournalRequest().getFocusRange().getBackwardExtend()));
	}

}
