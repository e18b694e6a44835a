/*
 * Prints the id of the project reached through the current entry's next-version id, converted to
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.project.id".
 * 
 */

public final class Entry_NextVersionId_Project_Id extends Tag {

	public Entry_NextVersionId_Project_Id(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf turns the project id into a String. Any null along the chain throws
		// inside the lambda.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getNextVersionId().getProject().getId()));
	}

}
