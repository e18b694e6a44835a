/*
 * Writes the URL of the original of the current.PageNameOperation variable's target, built by the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_URL extends Tag
{
	public PageNameOperation_TargetId_Original_URL(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// The URL generator is fetched from the scope on each evaluation and handed to getURL.
			// The result goes to write_if_not_null unconverted, so a null URL is not turned into
			// text.
			write_if_not_null(out, scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
		}
		catch(RuntimeException t)
		{
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
		}
	}
}
