/*
 * Writes the contact link from the scope's current server settings to the output, and logs any
 * unchecked failure as a warning rather than letting it escape.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// this is autogenerateed code; do not modify

public final class ServerSettings_ContactLink extends Tag
{
	public final void eval (Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, scope.getCurrentServerSettings().getContactLink());
		}
		catch (NullPointerException e)
		{
			// A null scope or null settings object ends up here, and nothing is written.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}   
	}
}
