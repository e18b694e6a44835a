/*
 * Writes the current file's direct URL, which getDirectURL builds from the scope's current URL
 * generator, with the lookup deferred in a lambda handed to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectURL extends Tag {

	// Construction

	public File_DirectURL(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDirectURL(s.getCurrentUrlGenerator());
		});
	}
}
