/*
 * Supplies the current attachment's thumbnail, picked with the current journal request as
 * argument, as the icon that the inherited HTML image tag renders.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class Attachment_thumbnail_html_image extends AbstractHTMLIconImage {

	public Attachment_thumbnail_html_image(Configuration configuration) {
		super(configuration);
	}

	/**
	 * null is the helper's fallback argument, and the thumbnail is looked up again on each call.
	 */
	@Override
	protected final Icon getIcon(final Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()),
			null);
	}

}
