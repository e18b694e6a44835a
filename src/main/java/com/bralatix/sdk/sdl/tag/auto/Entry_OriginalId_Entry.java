/*
 * Prints the entry part of the current entry's original id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.originalid.entry".
 * 
 */

public final class Entry_OriginalId_Entry extends Tag {

	public Entry_OriginalId_Entry(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// A null original id makes getEntry throw inside the lambda, so the exception surfaces
		// within the helper's call.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getOriginalId().getEntry()));
	}

}
