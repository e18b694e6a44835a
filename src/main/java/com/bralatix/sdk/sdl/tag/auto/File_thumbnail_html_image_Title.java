/*
 * Writes the title of the current file's thumbnail, chosen for the current journal request,
 * through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_thumbnail_html_image_Title extends Tag {
	public File_thumbnail_html_image_Title(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup chain sits in a lambda, so it runs only when the helper invokes it.
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> scope.getCurrentFile().getThumbnail(scope.getCurrentJournalRequest()).getTitle());
	}
}
