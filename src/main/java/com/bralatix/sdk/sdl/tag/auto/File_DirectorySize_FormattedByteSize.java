/*
 * Writes the directory size's formatted byte size exactly as getFormattedByteSize returns it, with
 * no conversion here; the lambda goes to writeNonEmptyWithDefaultErrorHandling along with the
 * scope and writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_FormattedByteSize extends Tag {

	// Construction

	public File_DirectorySize_FormattedByteSize(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getDirectorySize().getFormattedByteSize();
		});
	}
}
