/*
 * Writes the current file's display URL, built by getDisplayURL from the scope's current URL
 * generator inside a lambda for writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DisplayURL extends Tag {

	// Construction

	public File_DisplayURL(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDisplayURL(s.getCurrentUrlGenerator());
		});
	}
}
