/*
 * Writes the name of the project behind the current entry's current draft id. A broken chain is
 * logged as a missing object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Project_Name extends Tag
{
	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// The whole call, including the write, sits inside the try, so a runtime failure while
		// writing is logged the same way as one while reading.
		try
		{
			write_if_not_null
			(
				script_output,
					currentScope
						.getCurrentEntry()
						.getCurrentDraftId()
						.getProject()
						.getName()
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
