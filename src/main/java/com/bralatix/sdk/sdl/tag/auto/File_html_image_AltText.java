/*
 * Template tag that writes the alt text of the current file's image for the scope's current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_html_image_AltText extends Tag {
	public File_html_image_AltText(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The whole chain runs inside the lambda: file, then image, then alt text. A failure at
		// any of these steps is raised within the helper.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getImage(scope.getCurrentJournalRequest())
				.getAltText());
	}
}
