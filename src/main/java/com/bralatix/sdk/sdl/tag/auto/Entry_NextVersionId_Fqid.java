/*
 * Prints the fqid part of the current entry's next-version id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.fqid".
 * 
 */

public final class Entry_NextVersionId_Fqid extends Tag {

	public Entry_NextVersionId_Fqid(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The whole chain runs inside the lambda, so a null id makes getFqid throw within the
		// helper's call.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getNextVersionId().getFqid()));
	}

}
