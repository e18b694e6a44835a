/*
 * Writes the width of the current attachment's thumbnail as text, with the thumbnail chosen for
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_Width extends Tag {

	public Attachment_thumbnail_html_image_Width(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * String.valueOf converts the width to text before the helper writes it, so a width of 200 is
	 * written as 200.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> String.valueOf(scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getWidth()));
	}

}
