/*
 * Template tag that writes the filename of the current file's icon for the scope's current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_Filename extends Tag {
	public File_icon_html_image_Filename(final Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) {
		// The three chained calls run only when the helper invokes the lambda, so their exceptions
		// occur within that call.
		writeNonEmptyWithDefaultErrorHandling(
			scope,
			out,
			() -> scope.getCurrentFile()
				.getIcon(scope.getCurrentJournalRequest())
				.getFilename());
	}
}
