/*
 * Writes the HTML width value of the current file's thumbnail for the current journal request,
 * with no String.valueOf conversion as the width tag uses.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_thumbnail_html_image_WidthHTML extends Tag {
	public File_thumbnail_html_image_WidthHTML(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The thumbnail is looked up with the scope's current journal request each time the lambda
		// runs.
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> scope.getCurrentFile().getThumbnail(scope.getCurrentJournalRequest()).getWidthHTML());
	}
}
