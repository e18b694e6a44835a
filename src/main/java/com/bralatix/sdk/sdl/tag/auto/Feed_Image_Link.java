/*
 * Writes the link of the current Feed's image, reading Feed, then image, then link inside the
 * lambda given to the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The link of the feed's image.</p>
 */
public final class Feed_Image_Link extends com.bralatix.sdk.sdl.Tag {
	public Feed_Image_Link(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getImage().getLink());
	}
}
