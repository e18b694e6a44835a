/*
 * Writes the current file's entry traction dom id to the output; a missing file or id, or any
 * other runtime error, is logged as a warning and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EntryTractionId_DomId extends Tag {
	public File_EntryTractionId_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// Without String.valueOf here, a null dom id reaches write_if_not_null directly
			// instead of becoming text.
			write_if_not_null(p_out, scope.getCurrentFile().getEntryTractionId().getDomId());
		}
		catch (NullPointerException e)
		{
			// A null current file or traction id in the chain lands here, so output is skipped.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_EntryTractionId_DomId
