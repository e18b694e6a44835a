/*
 * Template tag that writes a skin URL: eval gives the inherited write helper a lambda that reads
 * the skin attribute and passes it to the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Produces a URL for the given skin.
 */
final public class TractionUrlGenerator_skin extends Tag {
	public TractionUrlGenerator_skin(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// null is the default given for the skin attribute, and skin receives whatever
			// getAttributeValue returns.
			return scope.getCurrentUrlGenerator().skin(getAttributeValue("skin", scope, null));
		});
	}
}
