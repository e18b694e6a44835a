/*
 * Prints the name of the project reached through the current entry's next-version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.name".
 * 
 */

public final class Entry_NextVersionId_Project_Name extends Tag {

	public Entry_NextVersionId_Project_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The read runs inside the lambda, so entry, id and project are looked up only when the
		// helper invokes it.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().getName());
	}

}
