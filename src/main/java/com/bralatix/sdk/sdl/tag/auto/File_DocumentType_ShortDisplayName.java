/*
 * Writes the short display name of the current file's document type, a separate getter from
 * getDisplayName, via a lambda given to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentType_ShortDisplayName extends Tag {

	// Construction

	public File_DocumentType_ShortDisplayName(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDocumentType().getShortDisplayName();
		});
	}
}
