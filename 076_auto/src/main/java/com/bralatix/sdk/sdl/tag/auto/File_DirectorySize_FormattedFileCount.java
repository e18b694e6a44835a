/*
 * Writes the formatted file count from the current file's directory size object to the output
 * stream.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_FormattedFileCount extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDirectorySize().getFormattedFileCount());
		}
		catch (NullPointerException e)
		{
			// If the current file or its directory size is null, the exception is thrown before
			// the write call runs, so only this logging call happens.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DirectorySize_FormattedFileCount
