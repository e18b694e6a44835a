/*
 * Prints the current entry's next-version id, turned into text, for the "entry.nextversionid" tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid".
 * 
 */

public final class Entry_NextVersionId extends Tag {

	public Entry_NextVersionId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf converts whatever id value is returned into a String before it reaches
		// the helper.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getNextVersionId()));
	}

}
