/*
 * Writes the status of the current entry's current draft id to the script output as text. The
 * status is evaluated against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Status extends Tag
{
	public Entry_CurrentDraftId_Status(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		try
		{
			// String.valueOf gives the status its text form before writing. An IOException from
			// the writer is checked, so it escapes both catches and leaves eval.
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentDraftId()
							.getStatus
							(
								currentScope.getContext()
							)
					)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
