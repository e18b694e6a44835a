/*
 * Template tag that writes today's URL: eval gives the inherited write helper a lambda calling
 * today() on the scope's current URL generator, with no attributes read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Produces a URL for today.
 */
final public class TractionUrlGenerator_today extends Tag {
	public TractionUrlGenerator_today(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getCurrentUrlGenerator().today();
		});
	}
}
