/*
 * Writes the file name of the current attachment's thumbnail, with the thumbnail picked using the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_Filename extends Tag {

	public Attachment_thumbnail_html_image_Filename(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * The attachment, thumbnail and file name lookups all run lazily within the helper that writes
	 * the resulting text.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getFilename());
	}

}
