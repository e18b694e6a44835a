/*
 * Writes the text of the scope's current Heading through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_Text extends Tag {
	public Heading_Text(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup and getter run only when the helper invokes the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Heading.class).getText());
	}
}
