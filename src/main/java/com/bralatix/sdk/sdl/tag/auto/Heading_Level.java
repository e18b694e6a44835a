/*
 * Writes the level of the scope's current Heading as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Heading;

import java.io.PrintWriter;

public final class Heading_Level extends Tag {
	public Heading_Level(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf converts the level, so a level of 2 is written as "2".
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> String.valueOf(scope.getCurrent(Heading.class).getLevel()));
	}
}
