/*
 * Writes the URL of the scope's current Heading, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_Url extends Tag {
	public Heading_Url(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The URL generator is taken from the same scope at evaluation time and handed to getUrl.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Heading.class).getUrl(scope.getCurrentUrlGenerator()));
	}
}
