/*
 * Writes the permalink of the current Scope's FeedEntry. Both the FeedEntry lookup and the getter
 * run inside the lambda handed to the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>The permalink of the feed entry</p>
 */
public final class FeedEntry_Permalink extends com.bralatix.sdk.sdl.Tag {
	public FeedEntry_Permalink(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrent(FeedEntry.class).getPermalink());
	}
}
