/*
 * Writes the URL of the feed found in the scope under the Feed class, through the inherited write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Feed_Url extends Tag
{

    public Feed_Url(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// Because the lookup is a lambda, an exception from getCurrent or getUrl can only surface
		// when the helper invokes it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrent(Feed.class).getUrl());
    }
}
