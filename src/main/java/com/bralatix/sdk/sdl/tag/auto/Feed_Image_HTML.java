/*
 * Writes the HTML of the current Feed's image. The Feed-to-image chain runs inside the lambda, so
 * a failure there occurs within the helper's call.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The HTML of the feed's image.</p>
 */
public final class Feed_Image_HTML extends com.bralatix.sdk.sdl.Tag {
	public Feed_Image_HTML(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getImage().getHTML());
	}
}
