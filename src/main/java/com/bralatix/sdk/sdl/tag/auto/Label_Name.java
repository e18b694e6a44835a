/*
 * Writes the current label's name into the response through the non-empty write helper inherited
 * from Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Name
 * 
 * Get Label Name
 * 
 * @see Label_LocalDisplayName
 */
public final class Label_Name extends Tag {

	public Label_Name(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter response) {

		// The lookup is passed as a lambda, so it runs only when the inherited helper calls it.
		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getName()
			);

	}

}
