/*
 * Template tag that writes a server setup URL: eval gives the inherited write helper, along with
 * the scope and output writer, a lambda that calls serverSetup on the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Produces a URL for the Traction server setup page.
 */
final public class TractionUrlGenerator_serverSetup extends Tag {
	public TractionUrlGenerator_serverSetup(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// The third argument, "general", is the default value given when reading the page
			// attribute.
			return scope.getCurrentUrlGenerator().serverSetup(getAttributeValue("page", scope, "general"));
		});
	}
}
