/*
 * Writes the body of the FeedEntry in the current Scope. The getCurrent(FeedEntry.class) lookup
 * sits inside the lambda, so it runs only when the helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The body of the feed entry</p>
 */
public final class FeedEntry_Body extends com.bralatix.sdk.sdl.Tag {
	public FeedEntry_Body(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(FeedEntry.class).getBody());
	}
}
