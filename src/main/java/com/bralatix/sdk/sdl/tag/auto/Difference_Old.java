/*
 * Outputs the old side of the Difference in scope as text, converted with String.valueOf before
 * the non-empty write helper receives it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the value before the change as a string.
 */
public final class Difference_Old
extends Tag {

	public Difference_Old(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// A null old side becomes the text "null" rather than a null value.
			return String.valueOf(aScope.getCurrent(Difference.class).getOld());
		});
	}

}
