/*
 * Writes the URL of the original traction id behind the current operation's traction id, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class PageNameOperation_TractionId_Original_URL extends Tag
{
	public PageNameOperation_TractionId_Original_URL(Configuration configuration)
	{
		super(configuration);
	}

	final public void eval(Scope scope, PrintWriter out)
	{
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
		{
			// The URL generator is read from the scope at call time, inside the lambda, rather
			// than being kept by the tag.
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator());
		});
	}
}
