/*
 * Writes the HTML text of the scope's current Heading through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_HtmlText extends Tag {
	public Heading_HtmlText(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup is deferred in a lambda until the helper calls it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Heading.class).getHtmlText());
	}
}
