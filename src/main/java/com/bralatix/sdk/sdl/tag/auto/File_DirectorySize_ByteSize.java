/*
 * Writes the byte size from the current file's directory size as decimal text, because
 * String.valueOf turns 2048 into "2048"; the output goes through
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_ByteSize extends Tag {

	// Construction

	public File_DirectorySize_ByteSize(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return String.valueOf(s.getCurrentFile().getDirectorySize().getByteSize());
		});
	}
}
