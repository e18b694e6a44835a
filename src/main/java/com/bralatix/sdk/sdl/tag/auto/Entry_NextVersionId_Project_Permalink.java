/*
 * Prints a permalink for the project reached through the current entry's next-version id, built
 * with the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.permalink".
 * 
 */

public final class Entry_NextVersionId_Project_Permalink extends Tag {

	public Entry_NextVersionId_Project_Permalink(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// getCurrentUrlGenerator is fetched inside the lambda, at evaluation time, together with
		// the rest of the chain.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
	}

}
