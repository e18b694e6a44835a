/*
 * Prints the name held by the current entry's next-version id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.nextversionid.name".
 * 
 */

public final class Entry_NextVersionId_Name extends Tag {

	public Entry_NextVersionId_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// No String.valueOf here, because getName already supplies the text. A null id makes the
		// chain throw inside the lambda.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getNextVersionId().getName());
	}

}
