/*
 * Supplies Open Graph image metadata built from the current Entry's thumbnail to its parent tag
 * through the getMetadata override.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.OpenGraphHtmlImageMetadata;

public final class Entry_thumbnail_html_image_opengraphhtml extends com.bralatix.sdk.sdl.tag.html.HTMLOpenGraphImageMetaMarkupTag {
	public Entry_thumbnail_html_image_opengraphhtml(Configuration config) {
		super(config);
	}
	@Override
	protected final OpenGraphHtmlImageMetadata getMetadata(Scope scope) {
		// Tag attributes are read inside the lambda, so they are fetched only when the helper runs
		// it. Null is the last argument.
		return getObjectWithDefaultErrorHandling(scope,()->
			scope.getCurrentEntry().getThumbnail().getOpenGraphHtmlMetadata(getAttributesAsGetProperty(scope))
		, null);
	}

}
