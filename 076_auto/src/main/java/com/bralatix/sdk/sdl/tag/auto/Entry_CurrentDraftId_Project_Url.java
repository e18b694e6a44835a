/*
 * Writes the project URL of the current entry's current draft id using the scope's current URL
 * generator, or writes nothing if a link is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Url extends Tag
{
	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		try
		{
			// This calls getUrl on the project, which is a different method from the getURL used
			// on drafts and originals.
			write_if_not_null
			(
				script_output,
					currentScope
						.getCurrentEntry()
						.getCurrentDraftId()
						.getProject()
						.getUrl
						(
							currentScope.getCurrentUrlGenerator()
						)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
