/*
 * Template tag that writes the filename of the current file's image for the scope's current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_html_image_Filename extends Tag {
	public File_html_image_Filename(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// Getting the filename takes three calls in a row inside the lambda, so an exception from
		// any of them occurs within the helper's call.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getImage(scope.getCurrentJournalRequest())
				.getFilename());
	}
}
