/*
 * Writes the file count from the current file's directory size. String.valueOf converts it to
 * text, so 305 becomes "305", inside the lambda passed to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_FileCount extends Tag {

	// Construction

	public File_DirectorySize_FileCount(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return String.valueOf(s.getCurrentFile().getDirectorySize().getFileCount());
		});
	}
}
