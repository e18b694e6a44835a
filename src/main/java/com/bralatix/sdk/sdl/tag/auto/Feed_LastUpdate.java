/*
 * Gives the DateTag parent the current Feed's last-update date through getDate. The lookup is
 * deferred into a lambda, with null as the helper's final argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * <p>The date of the feed's last update.</p>
 */
public final class Feed_LastUpdate extends com.bralatix.sdk.sdl.tag.lang.DateTag {
	public Feed_LastUpdate(Configuration config) {
		super(config);
	}
	@Override
	protected final Date getDate(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope,()->
			scope.getCurrent(Feed.class).getLastUpdate(),null);
	}
}
