/*
 * Writes the id of the project behind the current entry's current draft id, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Id extends Tag
{
	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// If the scope has no current entry, the call to getCurrentDraftId throws
		// NullPointerException, and a missing-object warning is logged.
		try
		{
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentDraftId()
							.getProject()
							.getId()
					)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
