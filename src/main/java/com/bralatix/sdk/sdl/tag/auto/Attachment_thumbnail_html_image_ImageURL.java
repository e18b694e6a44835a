/*
 * Writes the image URL of the current attachment's thumbnail, with the thumbnail chosen for the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_ImageURL extends Tag {

	public Attachment_thumbnail_html_image_ImageURL(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The scope's current URL generator is passed to getImageURL, so the link is built by
	 * whichever generator the scope holds at evaluation time.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator()));
	}

}
