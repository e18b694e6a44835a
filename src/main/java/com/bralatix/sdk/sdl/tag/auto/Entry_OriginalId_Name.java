/*
 * Prints the name held by the current entry's original id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.originalid.name".
 * 
 */

public final class Entry_OriginalId_Name extends Tag {

	public Entry_OriginalId_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// getName already returns text, so no conversion is applied. A null id throws inside the
		// lambda.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getOriginalId().getName());
	}

}
