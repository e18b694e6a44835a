/*
 * Writes the HTML form of the Heading the scope currently holds, looked up by its class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_Html extends Tag {
	public Heading_Html(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// getCurrent(Heading.class) selects the scope's current object of that type.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Heading.class).getHtml());
	}
}
