/*
 * Writes the link of the Feed held in the current Scope, through a lambda whose lookup runs only
 * when the inherited helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The link of the feed.</p>
 */
public final class Feed_Link extends com.bralatix.sdk.sdl.Tag {
	public Feed_Link(Configuration config) {
		super(config);
	}
	@Override
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getLink());
	}
}
