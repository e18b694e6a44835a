/*
 * Writes the ID of the current Scope's Feed by handing the inherited write helper a lambda that
 * fetches it, so the lookup happens only when the helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The ID of the feed.</p>
 */
public final class Feed_Id extends com.bralatix.sdk.sdl.Tag {
	public Feed_Id(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getId());
	}
}
