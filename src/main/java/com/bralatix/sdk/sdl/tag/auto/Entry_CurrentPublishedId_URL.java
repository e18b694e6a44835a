/*
 * Prints the URL of the current entry's current published id, built with the scope's current URL
 * generator inside the lambda passed to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_URL extends Tag {

	public Entry_CurrentPublishedId_URL(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getCurrentPublishedId().getURL(s.getCurrentUrlGenerator()));
	}

}
