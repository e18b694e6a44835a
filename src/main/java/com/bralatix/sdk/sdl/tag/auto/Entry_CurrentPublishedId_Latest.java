/*
 * Writes the latest value of the current entry's current published id to the script output as
 * text. The value is evaluated against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest extends Tag
{
	public Entry_CurrentPublishedId_Latest(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope currentScope, PrintWriter script_output)
		throws IOException
	{
		try
		{
			// A null entry or published id goes to logMissingObjectWarning, and other runtime
			// errors go to logWarning with a generic message. In both cases eval then returns
			// without rethrowing.
			write_if_not_null
			(
				script_output,
					String.valueOf
					(
						currentScope
							.getCurrentEntry()
							.getCurrentPublishedId()
							.getLatest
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
