/*
 * Writes the permalink of the project behind the current entry's current draft id, built from the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Permalink extends Tag
{
	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		try
		{
			// A null project throws before any permalink is built. The generator is passed as
			// given and is not checked here.
			write_if_not_null
			(
				script_output,
					currentScope
						.getCurrentEntry()
						.getCurrentDraftId()
						.getProject()
						.getPermalink
						(
							currentScope.getCurrentUrlGenerator()
						)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
