/*
 * Writes the width of the current file's thumbnail, chosen for the current journal request, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_thumbnail_html_image_Width extends Tag {
	public File_thumbnail_html_image_Width(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf turns the width into text for the helper, so a width of 120 is written as
		// "120".
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> String.valueOf(scope.getCurrentFile().getThumbnail(scope.getCurrentJournalRequest()).getWidth()));
	}
}
