/*
 * Outputs the new side of the Difference in scope as text, converting it with String.valueOf
 * before the non-empty write helper sees it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Difference;

import java.io.PrintWriter;

/**
 * Get the resulting value of the change as a string.
 */
public final class Difference_New
extends Tag {

	public Difference_New(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// A null new side becomes the four-letter text "null" here, not a null passed to the
			// helper.
			return String.valueOf(aScope.getCurrent(Difference.class).getNew());
		});
	}

}
