/*
 * Outputs the active thread size of the current entry, converted to text for the non-empty write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the active thread size of the current entry.
 */
public final class Entry_ActiveThreadSize
extends Tag {

	public Entry_ActiveThreadSize(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The entry comes from getCurrentEntry, not from getCurrent with a class token, and
			// String.valueOf turns the size into text.
			return String.valueOf(aScope.getCurrentEntry().getActiveThreadSize());
		});
	}

}
