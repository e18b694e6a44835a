/*
 * Writes the entry of the original of the current.PageNameOperation variable's target as text
 * produced by String.valueOf; missing objects are logged, not written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_Entry extends Tag
{
	public PageNameOperation_TargetId_Original_Entry(Configuration configuration) {
		super(configuration);
	}

	/**
	 * eval declares IOException, which neither catch handles because it is checked, so write
	 * errors propagate to the caller.
	 */
	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getEntry()));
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
