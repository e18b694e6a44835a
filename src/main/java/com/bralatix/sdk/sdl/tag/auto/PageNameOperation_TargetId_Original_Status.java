/*
 * Writes the status of the original of the current.PageNameOperation variable's target, computed
 * in the scope's context and rendered with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_Status extends Tag
{
	public PageNameOperation_TargetId_Original_Status(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// getStatus is the only call here that takes the scope's context. Its result is
			// converted by String.valueOf, so a null status object prints as the text null.
			write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getStatus(scope.getContext())));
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
