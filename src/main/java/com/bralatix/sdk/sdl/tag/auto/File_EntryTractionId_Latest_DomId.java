/*
 * Resolves the latest version of the current file's entry traction id, and writes its DOM id to
 * the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EntryTractionId_Latest_DomId extends Tag {
	public File_EntryTractionId_Latest_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// The DOM id goes straight to write_if_not_null without String.valueOf, unlike the
			// sibling tags. A null latest version raises the NullPointerException handled below.
			write_if_not_null(p_out, scope.getCurrentFile().getEntryTractionId().getLatest(scope.getContext()).getDomId());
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

}  // File_EntryTractionId_Latest_DomId
