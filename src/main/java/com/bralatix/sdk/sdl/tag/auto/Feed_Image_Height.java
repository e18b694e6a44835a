/*
 * Writes the current Feed's image height as text. String.valueOf converts it inside the lambda, so
 * a height of 31 reaches the helper as "31".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The height of the feed's image.</p>
 */
public final class Feed_Image_Height extends com.bralatix.sdk.sdl.Tag {
	public Feed_Image_Height(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			String.valueOf(scope.getCurrent(Feed.class).getImage().getHeight()));
	}
}
