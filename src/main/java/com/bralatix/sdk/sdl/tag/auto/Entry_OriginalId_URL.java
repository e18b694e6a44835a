/*
 * Prints the URL of the current entry's original id, generated with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.originalid.url".
 * 
 */

public final class Entry_OriginalId_URL extends Tag {

	public Entry_OriginalId_URL(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The generator is fetched inside the lambda, at the moment the helper invokes it,
		// together with the id.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getOriginalId().getURL(scope.getCurrentUrlGenerator()));
	}

}
