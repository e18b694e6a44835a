/*
 * Template tag that writes the HTML width value of the current file's getIcon12 icon.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon12_html_image_WidthHTML extends Tag {
	public File_icon12_html_image_WidthHTML(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The result reaches the helper without String.valueOf, as opposed to the plain width tag.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentFile()
			.getIcon12()
			.getWidthHTML());
	}
}
