/*
 * Prints the display name of the project behind the current entry's current draft id, handing the
 * whole lookup chain to the inherited write helper as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_DisplayName extends Tag {

	public Entry_CurrentDraftId_Project_DisplayName(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentDraftId().getProject().getDisplayName());
	}

}
