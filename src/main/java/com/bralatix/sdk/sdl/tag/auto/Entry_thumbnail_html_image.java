package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>The Thumbnail Image of the current Entry, written as an HTML image.</p>
 */
public final class Entry_thumbnail_html_image extends com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage {
	public Entry_thumbnail_html_image(Configuration configuration) {
		super(configuration);
	}
	@Override
	protected final Icon getIcon(Scope scope) {
		// Any failure reading the current Entry's thumbnail yields null, so the parent image tag
		// gets no Icon to render.
		return getObjectWithDefaultErrorHandling(scope,()->
			scope.getCurrentEntry().getThumbnail()
		, null);
	}
}
