package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The copyright notice of the feed.</p>
 */
public final class Feed_Copyright extends com.bralatix.sdk.sdl.Tag {
	public Feed_Copyright(Configuration config) {
		super(config);
	}
	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The Feed comes from the scope by class, so this tag only works inside a Feed context.
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getCopyright());
	}
}
