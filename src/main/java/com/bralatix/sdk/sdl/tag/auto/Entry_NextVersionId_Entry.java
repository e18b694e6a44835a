/*
 * Prints the entry part of the current entry's next-version id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.entry".
 * 
 */

public final class Entry_NextVersionId_Entry extends Tag {

	public Entry_NextVersionId_Entry(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// If getNextVersionId returns null, the chained getEntry call throws inside the lambda,
		// within the helper's call.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getNextVersionId().getEntry()));
	}

}
