/*
 * Template tag that writes the HTML height value of the current file's icon for the scope's
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_HeightHTML extends Tag {
	public File_icon_html_image_HeightHTML(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// getHeightHTML's result goes to the helper unconverted, whereas the plain height tag
		// first applies String.valueOf.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getIcon(scope.getCurrentJournalRequest())
				.getHeightHTML());
	}
}
