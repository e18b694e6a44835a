/*
 * Gives the DateTag parent the date of the FeedEntry in the current Scope through getDate. The
 * lookup is deferred into a lambda, with null as the helper's final argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * <p>The date of the feed entry.</p>
 */
public final class FeedEntry_Date extends com.bralatix.sdk.sdl.tag.lang.DateTag {
	public FeedEntry_Date(Configuration config) {
		super(config);
	}
	@Override
	protected final Date getDate(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,()->
			scope.getCurrent(FeedEntry.class).getDate(),null);
	}
}
