/*
 * Writes the alt text of the current attachment's thumbnail, with the thumbnail picked using the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_AltText extends Tag {

	public Attachment_thumbnail_html_image_AltText(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The whole chain runs inside the lambda, so any exception from the attachment, the thumbnail
	 * or the getter is thrown inside the helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getAltText());
	}

}
