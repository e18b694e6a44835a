/*
 * Writes the text form of the original of the original of the current.PageNameOperation variable's
 * target, following getOriginal twice.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_Original extends Tag
{
	public PageNameOperation_TargetId_Original_Original(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// The first getOriginal result must be non-null, or the second call throws into the
			// NullPointerException catch. A null from the second call prints as the text null.
			write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getOriginal()));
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
