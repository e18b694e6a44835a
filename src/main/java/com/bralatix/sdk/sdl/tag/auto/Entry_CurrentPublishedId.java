/*
 * Prints the current entry's current published id, converted to text by String.valueOf inside the
 * lambda that the inherited write helper evaluates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId extends Tag {

	public Entry_CurrentPublishedId(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> String.valueOf(s.getCurrentEntry().getCurrentPublishedId()));
	}

}
