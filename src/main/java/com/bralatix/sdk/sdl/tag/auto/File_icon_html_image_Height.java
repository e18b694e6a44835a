/*
 * Template tag that writes the height of the current file's icon, looked up for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_Height extends Tag {
	public File_icon_html_image_Height(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf turns the height into text, so a height of 16 is written as "16" through
		// the helper.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> String.valueOf(scope.getCurrentFile()
				.getIcon(scope.getCurrentJournalRequest())
				.getHeight()));
	}
}
