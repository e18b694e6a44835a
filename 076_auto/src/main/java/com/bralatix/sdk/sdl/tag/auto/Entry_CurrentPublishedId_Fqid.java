/*
 * Writes the fqid of the current entry's current published id, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Fqid extends Tag
{
	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		// A missing entry or published id throws NullPointerException, which is logged as a
		// missing-object warning instead of reaching the caller.
		try
		{
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentPublishedId()
							.getFqid()
					)
			);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }
	}
}
