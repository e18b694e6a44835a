/*
 * Writes the id of the current file's entry traction id to the output, and logs a warning instead
 * of propagating runtime failures.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EntryTractionId_Id extends Tag {
	public File_EntryTractionId_Id(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// String.valueOf renders the id as text; any null in the chain before getId raises the
			// exception caught below.
			write_if_not_null(p_out, String.valueOf(scope.getCurrentFile().getEntryTractionId().getId()));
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

}  // File_EntryTractionId_Id
