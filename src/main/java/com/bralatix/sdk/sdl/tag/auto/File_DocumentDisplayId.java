/*
 * Writes the current file's document display id, a separate getter from getDocumentId, passing the
 * lookup as a lambda to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentDisplayId extends Tag {

	// Construction

	public File_DocumentDisplayId(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDocumentDisplayId();
		});
	}
}
