/*
 * Writes the text form of the original of the current.PageNameOperation variable's target; null
 * links in the chain are logged as missing objects instead of being written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original extends Tag
{
	public PageNameOperation_TargetId_Original(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// String.valueOf converts the result before write_if_not_null sees it, so a null
			// Object result arrives as the text null rather than as null.
			write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal()));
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
