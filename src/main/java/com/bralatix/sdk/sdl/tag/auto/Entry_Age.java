/*
 * Outputs the age of the current entry, converted to text for the non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the age of the current entry.
 */
public final class Entry_Age
extends Tag {

	public Entry_Age(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// getCurrentEntry supplies the entry, and String.valueOf converts the age into text.
			return String.valueOf(aScope.getCurrentEntry().getAge());
		});
	}

}
