/*
 * Writes the type of the current entry's draft's original to the script output as text. A null
 * anywhere in that chain is logged as a missing object, and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Original_Type extends Tag
{
	public Entry_CurrentDraftId_Original_Type(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// NullPointerException must be caught before its superclass RuntimeException. Any other
		// runtime error is logged as unexpected rather than thrown.
		try
		{
			// If getType returns a null object, String.valueOf yields "null", and that text is
			// written.
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentDraftId()
							.getOriginal()
							.getType()
					)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
