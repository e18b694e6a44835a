/*
 * Writes the name of the original of the current.PageNameOperation variable's target, handing it
 * to write_if_not_null without String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_Name extends Tag
{
	public PageNameOperation_TargetId_Original_Name(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// Because no String.valueOf wraps getName, a null name reaches write_if_not_null as
			// null instead of as the text null.
			write_if_not_null(out, scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getName());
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
