/*
 * Template tag that writes the width of the current file's getIcon12 icon as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon12_html_image_Width extends Tag {
	public File_icon12_html_image_Width(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf converts the width, so a width of 12 becomes "12", and the helper then
		// writes it to out.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentFile()
			.getIcon12()
			.getWidth()));
	}
}
