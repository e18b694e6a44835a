/*
 * Prints the id of the project behind the current entry's current draft id, made into text by
 * String.valueOf inside the lambda given to the write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Id extends Tag {

	public Entry_CurrentDraftId_Project_Id(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> String.valueOf(s.getCurrentEntry().getCurrentDraftId().getProject().getId()));
	}

}
