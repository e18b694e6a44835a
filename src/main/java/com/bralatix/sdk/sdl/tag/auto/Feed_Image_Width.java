/*
 * Writes the current Feed's image width as text. String.valueOf converts it inside the lambda, so
 * a width of 88 reaches the helper as "88".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The width of the feed's image.</p>
 */
public final class Feed_Image_Width extends com.bralatix.sdk.sdl.Tag {
	public Feed_Image_Width(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			String.valueOf(scope.getCurrent(Feed.class).getImage().getWidth()));
	}
}
