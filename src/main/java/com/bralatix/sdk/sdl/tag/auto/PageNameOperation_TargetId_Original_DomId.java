/*
 * Writes the DOM id of the original of the current.PageNameOperation variable's target, passing it
 * to write_if_not_null without text conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Original_DomId extends Tag
{
	public PageNameOperation_TargetId_Original_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		// NullPointerException must be caught before RuntimeException, its superclass. In the
		// reverse order the second catch would be unreachable and the class would not compile.
		try
		{
			write_if_not_null(out, scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getDomId());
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
