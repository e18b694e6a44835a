/*
 * Writes the comment volume of the current journal request as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_CommentVolume extends Tag {

	public CJournalRequest_CommentVolume(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf turns the volume into text before writing; the request lookup happens inside
	 * the helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentJournalRequest().getCommentVolume()));
	}

}
