/*
 * Writes the forward extend value of the current journal request's focus range as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_FocusRange_ForwardExtend extends Tag {

	public CJournalRequest_FocusRange_ForwardExtend(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf converts the value to text, so an extend of 2 is written as 2, inside the
	 * helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentJournalRequest().getFocusRange().getForwardExtend()));
	}

}
