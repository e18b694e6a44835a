/*
 * Writes the text-only form of the scope's current Heading via the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_TextOnly extends Tag {
	public Heading_TextOnly(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// Both the scope lookup and getTextOnly are evaluated only when the helper runs the
		// lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Heading.class).getTextOnly());
	}
}
