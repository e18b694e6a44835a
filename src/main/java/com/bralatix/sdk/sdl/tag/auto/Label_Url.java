/*
 * Writes the current label's URL into the response, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label Url
 * 
 * Get Label Url
 */
public final class Label_Url extends Tag {

	public Label_Url(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter response) {

		// The label and the generator are both read from the scope on each eval, inside the lambda
		// the helper calls.
		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getUrl(scope.getCurrentUrlGenerator())
			);

	}

}
