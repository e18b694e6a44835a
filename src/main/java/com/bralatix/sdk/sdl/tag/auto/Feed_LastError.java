/*
 * Writes the last error recorded on the Feed held in the current Scope, fetched inside a lambda
 * that the inherited write helper evaluates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The last error of the feed.</p>
 */
public final class Feed_LastError extends com.bralatix.sdk.sdl.Tag {
	public Feed_LastError(Configuration config) {
		super(config);
	}
	@Override
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(Feed.class).getLastError());
	}
}
