/*
 * Writes the title of the current Scope's FeedEntry, with the lookup deferred into a lambda that
 * the inherited write helper evaluates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The title of the feed entry</p>
 */
public final class FeedEntry_Title extends com.bralatix.sdk.sdl.Tag {
	public FeedEntry_Title(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(FeedEntry.class).getTitle());
	}
}
