/*
 * Writes to out the URL of the latest version of the target of the scope's
 * current.PageNameOperation variable, built with the scope's current URL generator. If the chain
 * fails, the error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Latest_URL extends Tag
{
	public PageNameOperation_TargetId_Latest_URL(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		// A null anywhere in the chain, including an absent variable, lands in the first catch.
		// IOException from writing is checked, so neither catch handles it and it reaches the
		// caller.
		try
		{
			write_if_not_null(out, scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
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
