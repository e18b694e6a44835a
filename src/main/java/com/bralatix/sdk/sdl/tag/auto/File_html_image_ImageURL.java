/*
 * Template tag that writes the URL of the current file's image, built with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_html_image_ImageURL extends Tag {
	public File_html_image_ImageURL(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The journal request and the URL generator both come from the same scope, so the image
		// and its URL follow this one evaluation.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getImage(scope.getCurrentJournalRequest())
				.getImageURL(scope.getCurrentUrlGenerator()));
	}
}
