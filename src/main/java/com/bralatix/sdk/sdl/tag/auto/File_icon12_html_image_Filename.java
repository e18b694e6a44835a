/*
 * Template tag that writes the filename of the current file's getIcon12 icon.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon12_html_image_Filename extends Tag {
	public File_icon12_html_image_Filename(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// No journal request is involved here, and the chain's exceptions surface inside the
		// helper's call.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentFile().getIcon12().getFilename());
	}
}
