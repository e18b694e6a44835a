/*
 * Writes the current FeedEntry's post number as text. String.valueOf converts it inside the
 * lambda, so post 42 reaches the helper as "42".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The post number of the feed entry, written as text.</p>
 */
public final class FeedEntry_Post extends com.bralatix.sdk.sdl.Tag {
	public FeedEntry_Post(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			String.valueOf(scope.getCurrent(FeedEntry.class).getPost()));
	}
}
