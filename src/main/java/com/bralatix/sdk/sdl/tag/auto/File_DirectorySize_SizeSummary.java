/*
 * Writes the size summary text of the current file's directory size; eval only wires the
 * getSizeSummary lookup into writeNonEmptyWithDefaultErrorHandling as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_SizeSummary extends Tag {

	// Construction

	public File_DirectorySize_SizeSummary(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDirectorySize().getSizeSummary();
		});
	}
}
