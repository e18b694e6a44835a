/*
 * Answers isTrue for the BooleanTag parent with the current Feed's hasImage result, evaluated in a
 * lambda with false as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>True if the feed has an image.</p>
 */
public final class Feed_Image extends com.bralatix.sdk.sdl.tag.lang.BooleanTag {
	public Feed_Image(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope,()->
			scope.getCurrent(Feed.class).hasImage(),false);
	}
}
