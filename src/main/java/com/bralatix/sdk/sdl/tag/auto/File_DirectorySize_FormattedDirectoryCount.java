/*
 * Writes the formatted directory count from the current file's directory size. Unlike the raw
 * count tag, it needs no String.valueOf here, because it sends the getter's result straight to
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_FormattedDirectoryCount extends Tag {

	// Construction

	public File_DirectorySize_FormattedDirectoryCount(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDirectorySize().getFormattedDirectoryCount();
		});
	}
}
