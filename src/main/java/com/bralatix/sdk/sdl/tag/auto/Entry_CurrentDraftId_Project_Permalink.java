/*
 * Prints the permalink of the project behind the current entry's current draft id, built with the
 * scope's current URL generator inside the lambda given to the write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Permalink extends Tag {

	public Entry_CurrentDraftId_Project_Permalink(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentDraftId().getProject().getPermalink(s.getCurrentUrlGenerator()));
	}

}
