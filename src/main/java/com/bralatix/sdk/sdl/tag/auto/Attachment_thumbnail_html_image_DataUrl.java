/*
 * Writes the data URL of the current attachment's thumbnail, with the thumbnail picked using the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_DataUrl extends Tag {

	public Attachment_thumbnail_html_image_DataUrl(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The thumbnail is fetched anew on every evaluation, and the whole chain executes inside the
	 * helper's call through the lambda.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getDataUrl());
	}

}
