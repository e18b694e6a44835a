/*
 * Writes the height of the current attachment's thumbnail as text, with the thumbnail chosen for
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_Height extends Tag {

	public Attachment_thumbnail_html_image_Height(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf turns the height into its text form before writing, so a height of 120 is
	 * written as 120.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getHeight()));
	}

}
