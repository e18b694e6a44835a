/*
 * Writes the HTML-form height string of the current Feed's image as returned, unlike the height
 * tag that converts the raw value with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The height of the feed's image, as HTML.</p>
 */
public final class Feed_Image_HeightHTML extends com.bralatix.sdk.sdl.Tag {
	public Feed_Image_HeightHTML(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getImage().getHeightHTML());
	}
}
