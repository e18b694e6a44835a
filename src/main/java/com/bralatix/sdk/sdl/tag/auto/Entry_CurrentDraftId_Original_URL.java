/*
 * Writes the URL of the original reached through the current entry's current draft id to the
 * script output. The URL is built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Original_URL extends Tag
{
	public Entry_CurrentDraftId_Original_URL(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// A null entry, draft id or original goes to logMissingObjectWarning, and any other
		// runtime error goes to logWarning with a generic message. In both cases eval then returns
		// normally without rethrowing.
		try
		{
			write_if_not_null
			(
				script_output,
					currentScope
						.getCurrentEntry()
						.getCurrentDraftId()
						.getOriginal()
						.getURL
						(
							currentScope.getCurrentUrlGenerator()
						)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
