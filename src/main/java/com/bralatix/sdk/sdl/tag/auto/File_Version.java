/*
 * Template tag that writes the current file's version to the output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Version extends Tag {
	public File_Version(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf converts the version, so a version of 3 becomes "3", and the helper runs
		// the lambda and performs the write.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentFile().getVersion()));
	}
}
