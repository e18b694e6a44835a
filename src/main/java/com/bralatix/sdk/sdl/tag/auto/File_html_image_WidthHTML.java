/*
 * Template tag that writes the HTML width value of the current file's image for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_html_image_WidthHTML extends Tag {
	public File_html_image_WidthHTML(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// getWidthHTML's result goes to the helper unconverted, unlike the plain width tag, which
		// applies String.valueOf.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getImage(scope.getCurrentJournalRequest())
				.getWidthHTML());
	}
}
