/*
 * Template tag that writes the current file's version comment through Tag's non-empty write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_VersionComment extends Tag {
	public File_VersionComment(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// A lambda is passed instead of the string, so the comment is read only when the helper
		// calls it, and its exceptions occur there.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile().getVersionComment());
	}
}
