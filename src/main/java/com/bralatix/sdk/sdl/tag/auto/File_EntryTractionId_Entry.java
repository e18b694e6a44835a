/*
 * Writes the entry of the current file's entry traction id to the output, logging a warning
 * instead of throwing when it cannot be reached.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EntryTractionId_Entry extends Tag {
	public File_EntryTractionId_Entry(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// String.valueOf turns the entry into text first; an IOException from the writer is
			// not a RuntimeException, so it escapes to the caller.
			write_if_not_null(p_out, String.valueOf(scope.getCurrentFile().getEntryTractionId().getEntry()));
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_EntryTractionId_Entry
