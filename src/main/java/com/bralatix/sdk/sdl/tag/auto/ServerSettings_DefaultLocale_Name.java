/*
 * Writes the default locale's name, found by walking from the scope's context through server and
 * settings, to the writer, and logs instead of throwing on runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// this is autogenerateed code; do not modify

public final class ServerSettings_DefaultLocale_Name extends Tag
{
	public ServerSettings_DefaultLocale_Name(Configuration configuration) {
		super(configuration);
	}

	/**
	 * Only runtime exceptions are caught below; a checked IOException would reach the caller.
	 */
	public final void eval (Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, scope.getContext().getServer().getSettings().getDefaultLocale().getName());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}   
	}
}
