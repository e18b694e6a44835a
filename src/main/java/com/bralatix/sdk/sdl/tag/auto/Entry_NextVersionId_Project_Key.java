/*
 * Prints the key of the project reached through the current entry's next-version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.key".
 * 
 */

public final class Entry_NextVersionId_Project_Key extends Tag {

	public Entry_NextVersionId_Project_Key(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The chain is evaluated lazily in the lambda, so the helper sees any exception from a
		// missing link.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().getKey());
	}

}
