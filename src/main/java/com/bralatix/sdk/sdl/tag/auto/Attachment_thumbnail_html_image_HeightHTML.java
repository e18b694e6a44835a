/*
 * Writes the HTML height value of the current attachment's thumbnail, with the thumbnail chosen
 * for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_thumbnail_html_image_HeightHTML extends Tag {

	public Attachment_thumbnail_html_image_HeightHTML(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * Unlike the plain height tag, the getter's result is written without a String.valueOf
	 * conversion, inside the helper's call.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getHeightHTML());
	}

}
