/*
 * Writes the publisher of the scope's current feed by passing a deferred lookup to the inherited
 * write helper, with no state kept in the tag itself.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Feed_Publisher extends Tag
{

    public Feed_Publisher(Configuration configuration)
    {
        super(configuration);
    }

	/**
	 * The feed is looked up on each call, not stored at construction.
	 */
	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// A scope with no current feed fails inside the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrent(Feed.class).getPublisher());
    }
}
