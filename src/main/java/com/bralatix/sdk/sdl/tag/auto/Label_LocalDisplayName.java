package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Get Label LocalDisplayName
 * 
 * Render the LocalDisplayName of a label in the local context
 * 
 * @see Label_Name
 */
public final class Label_LocalDisplayName extends Tag {

	public Label_LocalDisplayName(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Renders the label's local display name. An empty value writes nothing, and errors use the
	 * default handling.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getCurrentLabel().getLocalDisplayName()
			);

	}

}
