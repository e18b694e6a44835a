/*
 * Prints the name of the project behind the current entry's current draft id. The chain runs
 * inside a lambda that the inherited write helper evaluates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Name extends Tag {

	public Entry_CurrentDraftId_Project_Name(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentDraftId().getProject().getName());
	}

}
