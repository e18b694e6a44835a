/*
 * Answers the BooleanTag parent's isTrue from the current FeedEntry's hasPost. The lookup runs in
 * a lambda, with false passed as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>True if the feed entry has a post number.</p>
 */
public final class FeedEntry_haspost extends com.bralatix.sdk.sdl.tag.lang.BooleanTag {
	public FeedEntry_haspost(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,()->
			scope.getCurrent(FeedEntry.class).hasPost(),false);
	}
}
