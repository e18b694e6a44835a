/*
 * Writes the display name of the project of the current PageNameOperation's target. Lookup
 * failures are logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_DisplayName extends Tag
{
	public final void eval(Scope scope,PrintWriter out) throws IOException
	{
		try
		{
			// As in the other tags, the variable key is "current.PageNameOperation". A null value
			// for it fails at getTargetId.
			write_if_not_null(out, ((com.bralatix.sdk.PageNameOperation)scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class)).getTargetId().getProject().getDisplayName());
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
