/*
 * Writes the title of the current attachment's thumbnail, with the thumbnail picked using the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_Title extends Tag {

	public Attachment_thumbnail_html_image_Title(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * Each step of the chain is evaluated inside the helper through the lambda, and the thumbnail
	 * is fetched again per evaluation.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getTitle());
	}

}
