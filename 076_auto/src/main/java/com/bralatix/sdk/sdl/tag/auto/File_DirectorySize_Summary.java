/*
 * Prints the summary text of the current file's directory size object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_Summary extends Tag {

	/**
	 * IOException is declared but not caught, so a write failure on p_out reaches the caller,
	 * while runtime exceptions are swallowed below.
	 */
	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDirectorySize().getSummary());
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

}  // File_DirectorySize_Summary
