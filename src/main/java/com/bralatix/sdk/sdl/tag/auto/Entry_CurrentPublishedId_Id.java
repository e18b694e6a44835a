/*
 * Writes the id of the current entry's current published id to the script output as text. If the
 * lookup fails, it logs the failure instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Id extends Tag
{
	public Entry_CurrentPublishedId_Id(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		try
		{
			// getId is called without the scope's context. Its result goes through String.valueOf
			// so that it is written in its text form.
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentPublishedId()
							.getId()
					)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
