/*
 * Prints the name of the current entry's current published id. The lookup is wrapped in a lambda,
 * so the inherited helper runs it and sees any exception it throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Name extends Tag {

	public Entry_CurrentPublishedId_Name(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentPublishedId().getName());
	}

}
