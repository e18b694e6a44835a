/*
 * Writes the title of the feed that the scope holds under the Feed class, passing the lookup to
 * the write helper inherited from Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Feed_Title extends Tag
{

    public Feed_Title(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    public final void eval(Scope scope, PrintWriter writer) 
    {
		// The lookup sits in a lambda, so the helper decides when getCurrent and getTitle run.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
				() -> scope.getCurrent(Feed.class).getTitle());
    }
}
