/*
 * Writes the current file's entry traction id as text. String.valueOf converts the number, so 42
 * becomes "42", before writeNonEmptyWithDefaultErrorHandling gets it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EntryTractionId extends Tag {

	// Construction

	public File_EntryTractionId(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return String.valueOf(s.getCurrentFile().getEntryTractionId());
		});
	}
}
