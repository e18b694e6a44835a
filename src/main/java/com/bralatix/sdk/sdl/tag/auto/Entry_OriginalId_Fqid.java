/*
 * Prints the fqid part of the current entry's original id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.originalid.fqid".
 * 
 */

public final class Entry_OriginalId_Fqid extends Tag {

	public Entry_OriginalId_Fqid(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The chain runs inside the lambda, and String.valueOf renders the fqid before the helper
		// receives it.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getOriginalId().getFqid()));
	}

}
