/*
 * Prints the display name of the project reached through the current entry's next-version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.displayname".
 * 
 */

public final class Entry_NextVersionId_Project_DisplayName extends Tag {

	public Entry_NextVersionId_Project_DisplayName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Every link of the chain (entry, next-version id, project) is resolved inside the lambda,
		// so a null at any link throws there.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().getDisplayName());
	}

}
