/*
 * Template tag that writes a view URL: eval gives the inherited write helper a lambda that reads
 * the type attribute and passes it to the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Produces a URL for the given view type.
 */
final public class TractionUrlGenerator_view extends Tag {
	public TractionUrlGenerator_view(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// The view type comes from the type attribute, with null given as its default.
			return scope.getCurrentUrlGenerator().view(getAttributeValue("type", scope, null));
		});
	}
}
