/*
 * Writes the section id of the current entry's current draft id to the script output. If the
 * lookup fails, it logs the failure instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_SectionId extends Tag
{
	public Entry_CurrentDraftId_SectionId(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// A null entry or draft id raises a NullPointerException, which goes to
		// logMissingObjectWarning. Any other runtime error goes to logWarning, and eval then
		// returns normally.
		try
		{
			write_if_not_null
			(
				script_output,
					currentScope
						.getCurrentEntry()
						.getCurrentDraftId()
						.getSectionId()
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
