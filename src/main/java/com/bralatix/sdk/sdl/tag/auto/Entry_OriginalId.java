/*
 * Prints the current entry's original id, converted to text, for the "entry.originalid" tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.originalid".
 * 
 */

public final class Entry_OriginalId extends Tag {

	public Entry_OriginalId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf converts the returned id into a String before it reaches the helper.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getOriginalId()));
	}

}
